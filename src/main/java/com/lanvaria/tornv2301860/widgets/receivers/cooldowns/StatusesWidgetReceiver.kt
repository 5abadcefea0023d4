/*
 * Binds the statuses Glance widget to the platform widget lifecycle and records whether any
 * instance exists, as a flag in the widget_active_state preferences set through
 * WidgetTracker.setFlag under the StatusesWidget class. onEnabled sets the flag and schedules the
 * shared job, onUpdate sets it again, and onDeleted clears it once the manager lists no instance
 * left.
 */
package com.lanvaria.tornv2301860.widgets.receivers.cooldowns

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import com.lanvaria.tornv2301860.widgets.WidgetTracker
import app.widget.update.WidgetJobScheduler
import app.widget2.StatusesWidget

class StatusesWidgetReceiver : GlanceAppWidgetReceiver() {


    /**
     * The Glance widget drawn by this receiver.
     */
    override val glanceAppWidget: GlanceAppWidget = StatusesWidget()
    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        // Set widget active state when first widget is added
        WidgetTracker.setFlag(
            StatusesWidget::class.java,
            context!!.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit(),
            true
        )
        WidgetJobScheduler.scheduleJob(context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Each update sets the flag back to true, even if it was cleared before.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Ensure widget active state is set when widgets are updated
        WidgetTracker.setFlag(
            StatusesWidget::class.java,
            context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit(),
            true
        )
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Check if this is the last widget being deleted
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val ids = appWidgetManager.getAppWidgetIds(
            ComponentName(context, StatusesWidgetReceiver::class.java)
        )
        
        // An empty list means the last StatusesWidget instance is gone; while any remain, the flag
        // stays true.
        if (ids.isEmpty()) {
            // No more StatusesWidget instances, mark as inactive
            WidgetTracker.setFlag(
                StatusesWidget::class.java,
                context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit(),
                false
            )
        }
    }


}
