/*
 * When the system reports that exact-alarm scheduling permission changed, this refreshes the info,
 * log, messages and events widgets through WidgetService, and ignores every other broadcast
 * action.
 */
package com.lanvaria.tornv2301860.widgets.receivers

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanvaria.tornv2301860.widgets.services.WidgetService

class AlarmPermissionStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED) {
            // Each refresh call builds its own WidgetService from the same context.
            WidgetService(context).updateInfoWidget(context)
            WidgetService(context).updateLogWidget(context)
            WidgetService(context).updateMessagesWidget(context)
            WidgetService(context).updateEventsWidget(context)
        }
    }
}
