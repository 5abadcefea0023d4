/*
 * Launches and closes the app through AppHost around a usage row already stored in Room, then
 * counts the timeline usage rows. The first session adds one row to the stored one, making two,
 * and marks the active15mIn4h event as sent. Once every activity event is marked sent, a further
 * session adds no row, and the count stays at two.
 */
package com.lanvaria.tornv2301860.services

import com.lanvaria.tornv2301860.database.AppDatabase
import com.lanvaria.tornv2301860.database.entity.TimelineUsage
import com.lanvaria.tornv2301860.db.shared.repository.ActivityEventsRepository
import com.lanvaria.tornv2301860.start.AppHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.GameServer
import java.util.Date

/** The time the main screen is in front, recorded as usage rows until every usage event was sent. */
@RunWith(RobolectricTestRunner::class)
class TimeUsageServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao get() = AppDatabase.getAppDatabase(app).timelineUsageDao()

    /**
     * Runs after each test, so screens a failed assert left open are closed as well.
     */
    @After
    fun closeApp() = AppHost.closeAll()

    @Test
    fun theMainScreenRecordsItsTimeInFrontUntilAllEventsWereSent() {
        GameServer.start()
        runBlocking { dao.insert(TimelineUsage(Date(), 900)) }
        AppHost.launch()
        AppHost.closeAll()
        // Two rows: the one inserted before launch and one for the session just closed.
        assertEquals(2, runBlocking { dao.getAll() }.size)
        assertTrue(ActivityEventsRepository(app).sentActivityEvents.active15mIn4h)

        ActivityEventsRepository(app).setAllEventsSent(true)
        AppHost.launch()
        AppHost.closeAll()
        assertEquals(2, runBlocking { dao.getAll() }.size)
    }
}
