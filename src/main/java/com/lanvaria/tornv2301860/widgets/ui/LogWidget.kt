package com.lanvaria.tornv2301860.widgets.ui

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.core.content.edit
import com.lanvaria.tornv2301860.widgets.WidgetTracker
import app.widget.update.WidgetJobScheduler
import app.widget2.BaseWidgetProvider
import app.widget2.LogAppWidgetUpdater

/**
 * Provider for the "log" widget. Its active flag lives in "widget_active_state" under the literal
 * key "LogWidget".
 */
class LogWidget : BaseWidgetProvider("log", LogAppWidgetUpdater.updater) {

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Set widget active state when first widget is added
        context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit {
            putBoolean("LogWidget", true)
        }
        WidgetJobScheduler.scheduleJob(context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The flag is set again on every update, not only on first placement.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Ensure widget active state is set when widgets are updated
        context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit {
            putBoolean("LogWidget", true)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Check if this is the last widget being deleted
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // An empty result after super.onDeleted means the last LogWidget instance is gone.
        val remainingIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, LogWidget::class.java)
        )
        
        if (remainingIds.isEmpty()) {
            // No more LogWidget instances, mark as inactive
            WidgetTracker.setFlag(
                LogWidget::class.java,
                context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit(),
                false
            )
        }
    }
}
