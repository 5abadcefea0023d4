package com.lanvaria.tornv2301860.widgets.utils

/**
 * Broadcast actions of one list widget, e.g. name "log" gives "torn_widget_log_open_app_click_action".
 */
class WidgetAction(name: String) {
    val openAppClickAction = "torn_widget_${name}_open_app_click_action"
    val openItemClickAction = "torn_widget_${name}_open_item_click_action"
    val updateRemoteViewFactoryDataset = "torn_widget_${name}_update_remote_view_factory_dataset"
}
