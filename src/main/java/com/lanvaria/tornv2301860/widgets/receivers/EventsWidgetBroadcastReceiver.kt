/*
 * Turns taps and refresh requests from the events widget into actions, choosing a branch by the
 * action string of the incoming Intent. Item taps and the open-app tap start the app's launch
 * activity with an extra attached. The refresh action asks the EventsWidget class to update every
 * placed instance. A null context, intent or action, or an action the when block does not list,
 * does nothing.
 */
package com.lanvaria.tornv2301860.widgets.receivers

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.lanvaria.tornv2301860.widgets.ui.EventsWidget
import net.jalvovia.client.HttpSender
import logging.AppLoggerHolder

class EventsWidgetBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        AppLoggerHolder.logger.log()

        context?.let { safeContext ->
            intent?.action?.let {
                when (it) {
                    "torn_widget_events_open_item_click_action" -> {
                        // The item string is read from an extra whose key equals the action name
                        // and is passed on as the "URL" extra; if the package has no launch
                        // intent, the safe call skips putExtra.
                        val launchIntent = safeContext.packageManager.getLaunchIntentForPackage(safeContext.packageName)
                        val selectedItemUri: String? = intent.getStringExtra("torn_widget_events_open_item_click_action")
                        launchIntent?.putExtra("URL", selectedItemUri)
                        safeContext.startActivity(launchIntent)
                        return
                    }

                    "torn_widget_events_open_app_click_action" -> {
                        val launchIntent = safeContext.packageManager.getLaunchIntentForPackage(safeContext.packageName)
                        // The "event" extra is set to "event"; the messages receiver sets the same
                        // key to "message".
                        launchIntent?.putExtra("event", "event")
                        safeContext.startActivity(launchIntent)
                        return
                    }

                    "torn_widget_events_refresh_action" -> {
                        HttpSender(context)

                        // Get all ids
                        val thisWidget = ComponentName(context, EventsWidget::class.java)
                        // The broadcast names the EventsWidget class explicitly and carries the
                        // ids of all its placed instances, so one tap refreshes every copy; with
                        // none placed the id array is empty but the broadcast is still sent.
                        val updateIntent = Intent(context, EventsWidget::class.java)
                        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget)
                        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                        context.sendBroadcast(updateIntent)
                        return
                    }
                }
            }
        }
    }
}
