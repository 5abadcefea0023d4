/*
 * Sends the exact-alarm permission change broadcast to the app and checks which widget update
 * broadcasts follow: exactly the four listed providers, in that order, with no others.
 */
package com.lanvaria.tornv2301860.widgets.receivers

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import com.lanvaria.tornv2301860.start.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmPermissionStateReceiverTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun permissionChangeRedrawsTheFourClassicWidgets() {
        // Startup may send broadcasts of its own, so it is allowed to finish and the recorded
        // intents are cleared before the test broadcast is sent.
        AppHost.awaitStartup()
        shadowOf(context).clearBroadcastIntents()
        context.sendBroadcast(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED).setPackage(context.packageName))
        // The broadcast and anything it posts run on the main looper, so the looper is run out
        // before the intents are read.
        shadowOf(Looper.getMainLooper()).idle()

        val updates = shadowOf(context).broadcastIntents
            .filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
            .map { it.component!!.shortClassName }
        assertEquals(
            listOf(".widgets.ui.InfoWidget", ".widgets.ui.LogWidget", ".widgets.ui.MessagesWidget", ".widgets.ui.EventsWidget"),
            updates
        )
    }
}
