package com.lanvaria.tornv2301860.widgets.ui

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.widgets.services.EventsWidgetService
import com.lanvaria.tornv2301860.widgets.services.LogWidgetService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.GameServer

@RunWith(RobolectricTestRunner::class)
class LogWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    /** Places the logged-in player's widget and waits until its answer has set the title. */
    private fun placeAndDraw(provider: Class<out android.appwidget.AppWidgetProvider>, layout: Int, name: String): Int {
        GameServer.start()
        GameServer.received.clear()
        UserRepository(context).id = 2001
        UserRepository(context).is2faPassed = true
        UserRepository(context).api = GameServer.account("player@example.org")!!.get("api").asString

        val id = shadowOf(manager).createWidget(provider, layout)
        val end = System.currentTimeMillis() + 15000
        var title = ""
        // Answers arrive on other threads, so the loop alternates main looper idling with short
        // sleeps until the title matches or 15 s pass. A miss fails on the assert below, showing
        // the last title seen.
        while (title != name && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            title = shadowOf(manager).getViewFor(id).findViewById<TextView>(R.id.widget_base_title)!!.text.toString()
            // Idling alone only runs what the main looper already holds; the sleep gives the
            // request threads time to post their answer.
            Thread.sleep(100)
        }
        assertEquals(name, title)
        return id
    }

    @Test
    fun logWidgetFetchesTheLogAndItsServiceBuildsTheRows() {
        val id = placeAndDraw(LogWidget::class.java, R.layout.widget_log, "log")
        assertTrue(GameServer.received.contains("api:log"))
        assertEquals(View.GONE, shadowOf(manager).getViewFor(id).findViewById<View>(R.id.errorText)!!.visibility)

        // The rows: the service's factory over a log answer as WidgetDataCallback hands it on.
        val intent = Intent(context, LogWidgetService::class.java)
            .putExtra("items_list", "{\"7\":{\"log\":5410,\"title\":\"Bank interest\",\"timestamp\":1700000000,\"category\":\"Money\",\"params\":[]}," +
                "\"8\":{\"log\":5411,\"title\":\"Item used\",\"timestamp\":1700000600,\"category\":\"Item use\",\"params\":{\"color\":\"red\"}}}")
            .putExtra("current_date", "Tue, 14 Nov 2023 22:20:00 GMT")
            .putExtra("widget_id", id)
        // The factory reads the items, date and widget id from the intent; onCreate must run
        // before count and getViewAt are called.
        val factory = Robolectric.buildService(LogWidgetService::class.java).create().get().onGetViewFactory(intent)
        factory.onCreate()
        // The two entries, keyed 7 and 8, give two rows.
        assertEquals(2, factory.count)
        val row = factory.getViewAt(0).apply(context, null)
        // Row 0 is Item used, the entry with the later timestamp (1700000600 against 1700000000),
        // so the rows run newest first.
        assertEquals("Item used", row.findViewById<TextView>(R.id.logTextTxt)!!.text.toString())
    }

    @Test
    fun eventsWidgetDrawsTheEventsThroughUpdateEventsAppWidget() {
        val id = placeAndDraw(EventsWidget::class.java, R.layout.widget_events, "events")
        // The events widget asks for events and notifications in a single request.
        assertTrue(GameServer.received.contains("api:events,notifications"))
        assertEquals(View.GONE, shadowOf(manager).getViewFor(id).findViewById<View>(R.id.errorText)!!.visibility)
        // The list's factory is also handed the new events by broadcast.
        val update = shadowOf(context).broadcastIntents.last { it.action == "torn_widget_events_update_remote_view_factory_dataset" }
        assertTrue(update.getStringExtra("items_list")!!.contains("You had a visit from"))

        // The newest event is unread (the answer counts 2), so its row icon is drawn with the glow.
        val intent = Intent(context, EventsWidgetService::class.java).putExtras(update).putExtra("unread_count", 2)
        val factory = Robolectric.buildService(EventsWidgetService::class.java).create().get().onGetViewFactory(intent)
        factory.onCreate()
        val row = factory.getViewAt(0).apply(context, null)
        // startsWith is used because the row text continues past its fixed start.
        assertTrue(row.findViewById<TextView>(R.id.eventText)!!.text.startsWith("You had a visit from"))
    }
}
