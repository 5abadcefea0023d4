package com.lanvaria.tornv2301860.widgets.updater

/**
 * The name UserService uses for the one job scheduler, app.widget.update.WidgetJobScheduler.
 */
typealias WidgetJobScheduler = app.widget.update.WidgetJobScheduler
