package com.lanvaria.tornv2301860.widgets.ui

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.core.content.edit
import com.lanvaria.tornv2301860.widgets.WidgetTracker
import app.widget.update.WidgetJobScheduler
import app.widget2.BaseWidgetProvider
import app.widget2.EventsWidgetUpdater

/**
 * Provider for the "events" widget. Its active flag lives in "widget_active_state" under the
 * literal key "EventsWidget".
 */
class EventsWidget : BaseWidgetProvider("events", EventsWidgetUpdater) {

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Set widget active state when first widget is added
        context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit {
            putBoolean("EventsWidget", true)
        }
        WidgetJobScheduler.scheduleJob(context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The flag is set again on every update, not only on first placement.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Ensure widget active state is set when widgets are updated
        context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit {
            putBoolean("EventsWidget", true)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Check if this is the last widget being deleted
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // An empty result after super.onDeleted means the last EventsWidget instance is gone.
        val remainingIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, EventsWidget::class.java)
        )
        
        if (remainingIds.isEmpty()) {
            // No more EventsWidget instances, mark as inactive
            WidgetTracker.setFlag(
                EventsWidget::class.java,
                context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit(),
                false
            )
        }
    }
}
