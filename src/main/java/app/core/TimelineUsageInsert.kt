/*
 * Inserts one TimelineUsage row, then recomputes the tracker's active-time sums and events.
 */
package app.core

import com.lanvaria.tornv2301860.database.entity.TimelineUsage

class TimelineUsageInsert(private val tracker: UsageTracker, private val usage: TimelineUsage) {
    suspend fun run() {
        tracker.database.timelineUsageDao().insert(usage)
        UsageTracker.updateActiveTimes(tracker)
    }
}
