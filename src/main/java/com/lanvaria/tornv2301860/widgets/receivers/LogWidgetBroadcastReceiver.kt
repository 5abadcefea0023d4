/*
 * Handles taps on the log widget. An item tap copies the item's string to the clipboard under the
 * label "log" and shows a toast rather than opening the app. The open-app tap starts the launch
 * activity with no extras. The refresh action sends the standard widget update broadcast to the
 * LogWidget class for all its placed instances. A null context, intent or action, or an unlisted
 * action, is ignored.
 */
package com.lanvaria.tornv2301860.widgets.receivers

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.lanvaria.tornv2301860.widgets.ui.LogWidget
import net.jalvovia.client.HttpSender
import logging.AppLoggerHolder
import com.lanvaria.tornv2301860.utils.Utils

class LogWidgetBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        AppLoggerHolder.logger.log()

        context?.let { safeContext ->
            intent?.action?.let {
                when (it) {
                    "torn_widget_log_open_item_click_action" -> {
                        val selectedItemUri: String? = intent.getStringExtra("torn_widget_log_open_item_click_action")
                        // The application context is used for the clipboard; the copied value may
                        // be null, since getStringExtra returns null when the extra is absent.
                        Utils.saveTextToClipboard(safeContext.applicationContext, "log", selectedItemUri)
                        Utils.showToast(context, "Log copied!")

                        return
                    }

                    "torn_widget_log_open_app_click_action" -> {
                        val launchIntent = safeContext.packageManager.getLaunchIntentForPackage(safeContext.packageName)
                        safeContext.startActivity(launchIntent)
                        return
                    }

                    "torn_widget_log_refresh_action" -> {
                        HttpSender(context)

                        // Get all ids
                        val thisWidget = ComponentName(context, LogWidget::class.java)
                        // Naming LogWidget explicitly and attaching every current id means one tap
                        // updates each placed copy; if none are placed, an empty id array is still
                        // broadcast.
                        val updateIntent = Intent(context, LogWidget::class.java)
                        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget)
                        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                        context.sendBroadcast(updateIntent)
                    }
                }
            }
        }
    }
}
