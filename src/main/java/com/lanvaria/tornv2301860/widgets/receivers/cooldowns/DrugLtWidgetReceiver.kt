/*
 * Glance receiver for the variant of TileHost built with 1, sharing one TileHost flag in the
 * "widget_active_state" preferences with DrugWidgetReceiver. Enabling writes true and schedules
 * the widget update job, and each update writes true again. Deletion writes false only when both
 * receivers have no ids left.
 */
package com.lanvaria.tornv2301860.widgets.receivers.cooldowns

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import com.lanvaria.tornv2301860.widgets.WidgetTracker
import app.cooldown2.TileHost
import app.widget.update.WidgetJobScheduler

/**
 * Hosts TileHost(1); the non-Lt receiver uses TileHost(0) and passes the same class to WidgetTracker.setFlag.
 */
class DrugLtWidgetReceiver : GlanceAppWidgetReceiver() {
    val widget = TileHost(1)

    override val glanceAppWidget: GlanceAppWidget = widget

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        // Context is asserted non-null; the flag is set before WidgetJobScheduler.scheduleJob
        // runs.
        WidgetTracker.setFlag(TileHost::class.java, context!!.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit(), true)
        WidgetJobScheduler.scheduleJob(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // The ids of this receiver and DrugWidgetReceiver are joined; for example, one here and
        // none there give a one-element array, so nothing is written.
        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
            ComponentName(context, javaClass)
        ) + AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, DrugWidgetReceiver::class.java))
        // False is passed only once no TileHost ids remain in either receiver; removing one of
        // several instances keeps true.
        if (ids.isEmpty()) {
            WidgetTracker.setFlag(TileHost::class.java, context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit(), false)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Each update sets the flag true again after super has run, restoring it if it was
        // cleared.
        WidgetTracker.setFlag(TileHost::class.java, context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit(), true)
    }
}
