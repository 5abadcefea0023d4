/*
 * Turns stored TimelineUsage rows into one-time engagement analytics events. updateActiveTimes
 * sums the time of rows created within the last 4 hours, 24 hours, 3 days, 5 days and 7 days, and
 * deletes rows older than 30 days. When a sum reaches its threshold, it logs the matching Active_*
 * event and records it in ActivityEventsRepository so the event is not sent again. The constructor
 * sets the Firebase user id and the userId bundle that every event carries.
 */
package app.core

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvaria.tornv2301860.database.AppDatabase
import com.lanvaria.tornv2301860.database.entity.TimelineUsage
import com.lanvaria.tornv2301860.db.shared.repository.ActivityEventsRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import java.util.Calendar

class UsageTracker(
    context: Context
) {
    val database = AppDatabase.getAppDatabase(context)
    val activityEvents = ActivityEventsRepository(context)

    var totalTimeMs = 0L

    /**
     * Windows are in milliseconds. The L on the last factor makes the final product a Long, which
     * matters for 30 days: 2,592,000,000 ms exceeds Int.MAX_VALUE.
     */
    val window4h = 4 * 60 * 60 * 1000L
    val window24h = 24 * 60 * 60 * 1000L
    val window3d = 3 * 24 * 60 * 60 * 1000L
    val window5d = 5 * 24 * 60 * 60 * 1000L
    val window7d = 7 * 24 * 60 * 60 * 1000L
    val window30d = 30 * 24 * 60 * 60 * 1000L

    val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    val eventParams = Bundle()

    init {
        val userId = UserRepository(context).id
        // An id of -1 means no stored user; the analytics user id is then cleared, but the bundle
        // still carries -1.
        analytics.setUserId(if (userId != -1) userId.toString() else null)
        eventParams.putInt("userId", userId)
    }

    companion object {
        @JvmStatic
        fun isWithin(time: Long, threshold: Long): Boolean {
            val calItem = Calendar.getInstance()
            calItem.timeInMillis = time

            val calBase = Calendar.getInstance()
            calBase.timeInMillis = threshold

            return calBase.before(calItem)
        }

        @JvmStatic
        suspend fun updateActiveTimes(tracker: UsageTracker) {
            var active_last_4h = 0L
            var active_last_24h = 0L
            var active_last_3d = 0L
            var active_last_5d = 0L
            var active_last_7d = 0L

            // Call the suspending function to fetch the list
            val timeline_usages = tracker.database.timelineUsageDao().getAll()

            timeline_usages.forEach { timeline_usage: TimelineUsage ->
                if (isWithin(timeline_usage.created_at!!.time, System.currentTimeMillis() - tracker.window4h)) {
                    active_last_4h += timeline_usage.time
                }

                if (isWithin(timeline_usage.created_at!!.time, System.currentTimeMillis() - tracker.window24h)) {
                    active_last_24h += timeline_usage.time
                }

                if (isWithin(timeline_usage.created_at!!.time, System.currentTimeMillis() - tracker.window3d)) {
                    active_last_3d += timeline_usage.time
                }

                if (isWithin(timeline_usage.created_at!!.time, System.currentTimeMillis() - tracker.window5d)) {
                    active_last_5d += timeline_usage.time
                }

                if (isWithin(timeline_usage.created_at!!.time, System.currentTimeMillis() - tracker.window7d)) {
                    active_last_7d += timeline_usage.time
                }

                // Rows at or before the 30-day cutoff are deleted during the loop; the list was
                // already fetched, so the deletions do not change what is iterated.
                if (!isWithin(
                        timeline_usage.created_at!!.time,
                        System.currentTimeMillis() - tracker.window30d
                    )
                ) {
                    tracker.database.timelineUsageDao().delete(timeline_usage)
                }
            }

            with(tracker) {
                // Once allEventsSent is true, nothing is checked or logged. The thresholds are
                // 900, 1,800, 3,600, 7,200 and 14,400, which are 15 minutes to 4 hours counted in
                // seconds.
                if (!activityEvents.sentActivityEvents.allEventsSent) {
                    if (!activityEvents.sentActivityEvents.active15mIn4h && active_last_4h >= 15 * 60L) {
                        analytics.logEvent("Active_15m_in_4h", eventParams)
                        activityEvents.setActive15mIn4h(true)
                    }
                    if (!activityEvents.sentActivityEvents.active30mIn24h && active_last_24h >= 30 * 60L) {
                        analytics.logEvent("Active_30m_in_24h", eventParams)
                        activityEvents.setActive30mIn24h(true)
                    }
                    if (!activityEvents.sentActivityEvents.active1hIn3d && active_last_3d >= 60 * 60L) {
                        analytics.logEvent("Active_1h_in_3d", eventParams)
                        activityEvents.setActive1hIn3d(true)
                    }

                    if (!activityEvents.sentActivityEvents.active2hIn5d && active_last_5d >= 120 * 60L) {
                        analytics.logEvent("Active_2h_in_5d", eventParams)
                        activityEvents.setActive2hIn5d(true)
                    }
                    if (!activityEvents.sentActivityEvents.active4hIn7d && active_last_7d >= 240 * 60L) {
                        analytics.logEvent("Active_4h_in_7d", eventParams)
                        activityEvents.setActive4hIn7d(true)
                    }

                    // allEventsSent is set only when all five flags read true here, including any
                    // set earlier in this same run.
                    if (activityEvents.sentActivityEvents.active15mIn4h && activityEvents.sentActivityEvents.active30mIn24h && activityEvents.sentActivityEvents.active1hIn3d && activityEvents.sentActivityEvents.active2hIn5d && activityEvents.sentActivityEvents.active4hIn7d) {
                        activityEvents.setAllEventsSent(true)
                    }
                }
            }
        }
    }
}
