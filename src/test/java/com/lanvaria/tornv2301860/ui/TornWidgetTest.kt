/*
 * Places TornWidget instances through the shadow AppWidgetManager and checks two things: the
 * widget texts fill from the user API on GameServer, and the refresh alarm follows the enable and
 * disable broadcasts. logIn stores the player id and api key of a GameServer account before any
 * widget is placed. Updates fetch over the network off the main thread, so the tests poll with
 * short sleeps for up to ten seconds. GameServer.received records a tag for each request, which
 * shows the selections that were asked for.
 */
package com.lanvaria.tornv2301860.ui

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.widget.TextView
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.GameServer

/** The old RemoteViews widget: placed, it fills itself from the user API; its alarm keeps refreshing while it is enabled. */
@RunWith(RobolectricTestRunner::class)
class TornWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    @Before
    fun logIn() {
        GameServer.start()
        val account = GameServer.account("player@example.org")!!
        UserRepository(context).apply {
            id = account["playerId"].asInt
            api = account["api"].asString
        }
    }

    /**
     * Each pass idles the main looper first so posted RemoteViews updates are applied, then reads
     * the text. After ten seconds the last text seen fails the assertEquals.
     */
    private fun waitForText(widgetId: Int, viewId: Int, expected: String) {
        val end = System.currentTimeMillis() + 10_000
        var text: String? = null
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            text = widgets.getViewFor(widgetId).findViewById<TextView>(viewId)!!.text?.toString()
            if (text == expected) return
            Thread.sleep(50)
        }
        assertEquals(expected, text)
    }

    @Test
    fun placedWidgetShowsBarsNotificationsAndStatusOfTheUser() {
        // Two placed at once, updated together: each gets the user's data.
        val (first, widgetId) = widgets.createWidgets(TornWidget::class.java, R.layout.torn_widget, 2)

        waitForText(first, R.id.energyText, "100/150")
        waitForText(widgetId, R.id.energyText, "100/150")
        waitForText(widgetId, R.id.statusText, "Okay")
        // Read without waiting: the energy and status texts already awaited above came in the same
        // update.
        assertEquals("1", widgets.getViewFor(widgetId).findViewById<TextView>(R.id.messageCount)!!.text.toString())
        assertTrue(GameServer.received.contains("api:profile,bars,notifications"))
    }

    private fun systemBroadcast(action: String) {
        // setComponent makes the broadcast explicit, so TornWidget receives it as it would from
        // the system.
        context.sendBroadcast(Intent(action).setComponent(ComponentName(context, TornWidget::class.java)))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun refreshAlarmUpdatesThePlacedWidgetAgain() {
        widgets.createWidget(TornWidget::class.java, R.layout.torn_widget)
        systemBroadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        // The enabled broadcast is expected to turn the stored widget setting on.
        assertTrue(SettingsRepository(context).settings.tornWidgetEnable)
        val requestsBefore = GameServer.received.size

        // The alarm's PendingIntent is sent directly, as AlarmManager would when it fires. The
        // loop then waits for GameServer to log a new request.
        alarms.nextScheduledAlarm!!.operation!!.send()
        ShadowLooper.idleMainLooper()
        val end = System.currentTimeMillis() + 10_000
        while (GameServer.received.size == requestsBefore && System.currentTimeMillis() < end) Thread.sleep(50)

        assertEquals("api:profile,bars,notifications", GameServer.received.last())
        // While the widget stays enabled, a further alarm is scheduled.
        assertNotNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun refreshAlarmStopsOnceTheLastWidgetIsGone() {
        systemBroadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        systemBroadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED)

        // After the disable broadcast, the pending alarm fires once more and is expected to
        // schedule none after it.
        alarms.nextScheduledAlarm!!.operation!!.send()
        ShadowLooper.idleMainLooper()

        assertNull(alarms.nextScheduledAlarm)
    }
}
