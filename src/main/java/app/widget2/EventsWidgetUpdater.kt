/*
 * Adapts updateEventsAppWidget to AppWidgetUpdater, so a BaseWidgetProvider can pass each placed
 * instance's id straight through to it.
 */
package app.widget2

import android.appwidget.AppWidgetManager
import android.content.Context
import com.lanvaria.tornv2301860.widgets.ui.updateEventsAppWidget

/**
 * Draws the "events" widget through updateEventsAppWidget.
 */
object EventsWidgetUpdater : AppWidgetUpdater {
    override fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) =
        updateEventsAppWidget(context, appWidgetManager, appWidgetId)
}
