package com.lanvaria.tornv2301860.widgets.receivers.cooldowns

import A2.P_2
import A2.i0_2
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import com.google.crypto.tink.shaded.protobuf.T_2
import app.cooldown2.CooldownPanel
import app.widget.update.WidgetJobScheduler

/**
 * Hosts CooldownPanel(1); the non-Lt receiver uses CooldownPanel(0) and passes the same class to
 * T_2.s.
 */
class BoosterLtWidgetReceiver : i0_2() {
    val widget = CooldownPanel(1)

    override fun b(): P_2 = widget

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        // Runs when the first instance is placed, so the job is scheduled here rather than on
        // every update.
        T_2.s(CooldownPanel::class.java, context!!.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit(), true)
        WidgetJobScheduler.scheduleJob(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
            ComponentName(context, CooldownPanel::class.java)
        )
        // False is passed only once no CooldownPanel ids remain; removing one of several instances
        // keeps true.
        if (ids.isEmpty()) {
            T_2.s(CooldownPanel::class.java, context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit(), false)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        T_2.s(CooldownPanel::class.java, context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit(), true)
    }
}
