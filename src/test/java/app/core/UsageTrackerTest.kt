package app.core

import com.lanvaria.tornv2301860.database.entity.TimelineUsage
import com.lanvaria.tornv2301860.db.shared.repository.ActivityEventsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class UsageTrackerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aSessionIsRecordedAndFifteenMinutesInFourHoursIsLoggedOnce() {
        val tracker = UsageTracker(app)
        val day = 24 * 60 * 60 * 1000L
        runBlocking {
            tracker.database.timelineUsageDao().insert(TimelineUsage(Date(System.currentTimeMillis() - 31 * day), 5000))
            TimelineUsageInsert(tracker, TimelineUsage(Date(), 600)).run()
        }
        val events = ActivityEventsRepository(app)
        assertFalse(events.sentActivityEvents.active15mIn4h)

        runBlocking { TimelineUsageInsert(tracker, TimelineUsage(Date(), 300)).run() }

        val rows = runBlocking { tracker.database.timelineUsageDao().getAll() }
        assertEquals(listOf(600L, 300L), rows.map { it.time })
        assertTrue(events.sentActivityEvents.active15mIn4h)
        assertFalse(events.sentActivityEvents.active30mIn24h)
        assertFalse(events.sentActivityEvents.allEventsSent)
    }
}
