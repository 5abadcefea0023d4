package com.lanvaria.tornv2301860.widgets.updater

import android.app.job.JobScheduler
import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import androidx.datastore.preferences.core.edit
import app.widget.BarWidgetRepository
import app.widget.CooldownsWidgetStore
import app.widget.StatusesWidgetStore
import app.widget.infoWidgetDataStore
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.lanvaria.tornv2301860.start.AppHost
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.GameServer

@RunWith(RobolectricTestRunner::class)
class WidgetUpdateJobServiceTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppHost.awaitStartup()
        GameServer.start()
        GameServer.received.clear()
        UserRepository(context).id = 2001
        context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit()
            .putBoolean("CooldownWidget", true)
            .putBoolean("InfoWidget", true)
            .putBoolean("StatusesWidget", true)
            .commit()
    }

    private fun runJob() {
        val service = Robolectric.buildService(WidgetUpdateJobService::class.java).create().get()
        service.onStartJob(null)
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(100)
        // The final assert evaluates the condition again, so a timeout fails here and a condition
        // that turned true right at the deadline still passes.
        assertTrue(condition())
    }

    @Test
    fun refreshStoresTheAnswerForTheWidgetsAndReschedules() {
        UserRepository(context).api = GameServer.account("player@example.org")!!.get("api").asString
        runJob()

        // The wait is on the booster cooldown reaching 7200; once it has, medical 1800 is checked
        // from a fresh read of the same store.
        waitFor { runBlocking { CooldownsWidgetStore.getDataStore(context, "").data.first()[CooldownsWidgetStore.BOOSTER_COOLDOWN] } == 7200 }
        val cooldowns = runBlocking { CooldownsWidgetStore.getDataStore(context, "").data.first() }
        assertEquals(1800, cooldowns[CooldownsWidgetStore.MEDICAL_COOLDOWN])
        // Each store is written separately, so each one gets its own wait before it is read.
        waitFor { runBlocking { context.infoWidgetDataStore.data.first()[BarWidgetRepository.COOLDOWNS_KEY] } != null }
        assertEquals(150, BarWidgetRepository.readBar(context, BarWidgetRepository.ENERGY_KEY).maximum)
        waitFor { runBlocking { StatusesWidgetStore.getDataStore(context, "").data.first()[StatusesWidgetStore.STATUSES_KEY] } != null }
        val statuses = runBlocking { StatusesWidgetStore.getDataStore(context, "").data.first()[StatusesWidgetStore.STATUSES_KEY] }
        assertTrue(statuses!!.contains("icon17"))
        // A single request carries all five selections that the three stores are filled from.
        assertTrue(GameServer.received.contains("api:cooldowns,notifications,profile,bars,icons"))

        // Exactly one job must be pending, so the refresh reschedules itself with one job rather
        // than adding a second.
        val job = (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        assertEquals(123123123, job.id)
        // 60000 ms is one minute.
        assertEquals(60000L, job.minLatencyMillis)
    }

    @Test
    fun anAnswerThatIsNotJsonIsAFailureAndNoCrash() {
        // Port 0 lets the system pick a free port; every path answers 200 with an HTML body
        // instead of JSON.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        page.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write("<html>Down for maintenance</html>".toByteArray()) } }
        page.start()
        System.setProperty("game.server", "http://127.0.0.1:${page.address.port}/")
        try {
            UserRepository(context).api = "some-key"
            val service = Robolectric.buildService(WidgetUpdateJobService::class.java).create().get()
            // prepareUpdate is awaited directly, so any exception would fail the test; passing
            // means the non-JSON answer was handled.
            runBlocking { WidgetUpdateJobService.prepareUpdate(service) }
        } finally {
            page.stop(0)
            GameServer.start()
        }
    }

    @Test
    fun apiErrorAnswerChangesNothing() {
        // A known booster value is stored first, so any write from the error answer would change
        // it or add a medical value.
        runBlocking { CooldownsWidgetStore.getDataStore(context, "").edit { it[CooldownsWidgetStore.BOOSTER_COOLDOWN] = 42 } }
        UserRepository(context).api = "not-a-key"
        runJob()

        waitFor { GameServer.received.any { it.startsWith("api:") } }
        Thread.sleep(1000)
        val stored = runBlocking { CooldownsWidgetStore.getDataStore(context, "").data.first() }
        assertEquals(42, stored[CooldownsWidgetStore.BOOSTER_COOLDOWN])
        // Medical was never stored, so null shows that the error answer added nothing.
        assertEquals(null, stored[CooldownsWidgetStore.MEDICAL_COOLDOWN])
    }
}
