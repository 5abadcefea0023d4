/*
 * Records how long each session lasts and logs one-time analytics events once total use passes set
 * amounts within sliding time windows. onStart stores a start time; onFinish turns the elapsed
 * time into seconds, saves a TimelineUsage row and calls checkTimeUsage. That method sums the
 * stored rows per window, deletes rows older than 30 days, and logs each event the first time its
 * total is reached. Each event's flag is saved in ActivityEventsRepository. When all five flags
 * are set, allEventsSent turns onStart and onFinish into no-ops. Database calls use runBlocking,
 * so they block the calling thread.
 */
package com.lanvaria.tornv2301860.services

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvaria.tornv2301860.database.AppDatabase
import com.lanvaria.tornv2301860.database.entity.TimelineUsage
import com.lanvaria.tornv2301860.db.shared.repository.ActivityEventsRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import java.util.Calendar
import kotlinx.coroutines.runBlocking

class TimeUsageService(context: Context?) {
    /**
     * Epoch milliseconds written by onStart and read by onFinish, so onStart must run first for
     * each session.
     */
    private var onStartTime: Long = 0

    private val MILLISECONDS: Long = 1000
    private val SECONDS: Long = 60
    private val MINUTES: Long = 60
    /**
     * 1000 × 60 × 60 = 3,600,000 ms. Every window below is in milliseconds so it can be subtracted
     * from System.currentTimeMillis().
     */
    private val HOUR = MILLISECONDS * SECONDS * MINUTES
    private val FOUR_HOUR = HOUR * 4
    private val ONE_DAY = HOUR * 24
    private val THREE_DAY = ONE_DAY * 3
    private val FIVE_DAY = ONE_DAY * 5
    private val SEVEN_DAY = ONE_DAY * 7
    private val MONTH = ONE_DAY * 30

    /**
     * One bundle is shared by every logged event. It only carries the userId that init puts in it.
     */
    private val eventParams = Bundle()
    private val appDatabase: AppDatabase = AppDatabase.getAppDatabase(context)
    private val activityEventsRepository: ActivityEventsRepository = ActivityEventsRepository(context!!)
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context!!)

    init{
        firebaseAnalytics.setUserId(UserRepository(context!!).id.toString())
        eventParams.putInt("userId", UserRepository(context).id)
    }

    fun onStart(){
        if(!activityEventsRepository.allEventsSent){
            onStartTime = System.currentTimeMillis()
        }
    }

    fun onFinish(){
        if(!activityEventsRepository.allEventsSent){
            // Integer division truncates the elapsed time to whole seconds, so 90,500 ms is stored
            // as 90. The thresholds in checkTimeUsage are therefore in seconds too.
            val usedTime = (System.currentTimeMillis() - onStartTime) / 1000

            val timelineUsage = TimelineUsage(Calendar.getInstance().time, usedTime)
            runBlocking { appDatabase.timelineUsageDao().insert(timelineUsage) }

            checkTimeUsage()
        }
    }

    private fun checkTimeUsage(){
        var usedFor4Hours:Long = 0
        var usedFor1Day:Long = 0
        var usedFor3Day:Long = 0
        var usedFor5Day:Long = 0
        var usedFor7Day:Long = 0

        // Every stored row is scanned on each call. The windows nest, so a 2-hour-old row adds to
        // all five totals.
        for (timelineUsage in runBlocking { appDatabase.timelineUsageDao().getAll() }){
            if(isDateHasCome(timelineUsage.createdAt.time, System.currentTimeMillis() - FOUR_HOUR)){
                usedFor4Hours += timelineUsage.time
            }

            if(isDateHasCome(timelineUsage.createdAt.time, System.currentTimeMillis() - ONE_DAY)){
                usedFor1Day += timelineUsage.time
            }

            if(isDateHasCome(timelineUsage.createdAt.time, System.currentTimeMillis() - THREE_DAY)){
                usedFor3Day += timelineUsage.time
            }

            if(isDateHasCome(timelineUsage.createdAt.time, System.currentTimeMillis() - FIVE_DAY)){
                usedFor5Day += timelineUsage.time
            }

            if(isDateHasCome(timelineUsage.createdAt.time, System.currentTimeMillis() - SEVEN_DAY)){
                usedFor7Day += timelineUsage.time
            }

            // This deletes rows not strictly newer than now minus 30 days. Those rows are older
            // than every summing window, so they have already added nothing to the totals above.
            if(!isDateHasCome(timelineUsage.createdAt.time, System.currentTimeMillis() - MONTH)){
                runBlocking { appDatabase.timelineUsageDao().delete(timelineUsage) }
            }
        }

        if(!activityEventsRepository.allEventsSent){
            // Totals are in seconds, so 15 × 60 = 900 s is 15 minutes. The flag is checked before
            // logging and saved after it, so each event fires at most once.
            if(!activityEventsRepository.active_15m_in_4h && usedFor4Hours >= (15 * SECONDS)){
                firebaseAnalytics.logEvent(TimeUsageEvents.Active_15m_in_4h, eventParams)
                activityEventsRepository.active_15m_in_4h = true
            }

            if(!activityEventsRepository.active_30m_in_24h && usedFor1Day >= (30 * SECONDS)){
                firebaseAnalytics.logEvent(TimeUsageEvents.Active_30m_in_24h, eventParams)
                activityEventsRepository.active_30m_in_24h = true
            }

            if(!activityEventsRepository.active_1h_in_3d && usedFor3Day >= (60 * SECONDS)){
                firebaseAnalytics.logEvent(TimeUsageEvents.Active_1h_in_3d, eventParams)
                activityEventsRepository.active_1h_in_3d = true
            }

            if(!activityEventsRepository.active_2h_in_5d && usedFor5Day >= (120 * SECONDS)){
                firebaseAnalytics.logEvent(TimeUsageEvents.Active_2h_in_5d, eventParams)
                activityEventsRepository.active_2h_in_5d = true
            }

            if(!activityEventsRepository.active_4h_in_7d && usedFor7Day >= (240 * SECONDS)){
                firebaseAnalytics.logEvent(TimeUsageEvents.Active_4h_in_7d, eventParams)
                activityEventsRepository.active_4h_in_7d = true
            }

            checkAllEvents()
        }
    }

    /**
     * Returns true only when savedTime is strictly after neededTime. A row created exactly at a
     * window's start does not count.
     */
    private fun isDateHasCome(savedTime: Long, neededTime: Long): Boolean{
        val savedC = Calendar.getInstance()
        savedC.timeInMillis = savedTime

        val neededC = Calendar.getInstance()
        neededC.timeInMillis = neededTime

        return neededC.before(savedC)
    }

    /**
     * allEventsSent is set only once all five flags are true, which stops any further timing and
     * storage.
     */
    private fun checkAllEvents(){
        if(activityEventsRepository.active_15m_in_4h
            && activityEventsRepository.active_30m_in_24h
            && activityEventsRepository.active_1h_in_3d
            && activityEventsRepository.active_2h_in_5d
            && activityEventsRepository.active_4h_in_7d){

            activityEventsRepository.allEventsSent = true
        }
    }

    /**
     * Analytics event names passed to logEvent. Each string matches its constant's name.
     */
    object TimeUsageEvents{
        const val Active_15m_in_4h = "Active_15m_in_4h"
        const val Active_30m_in_24h = "Active_30m_in_24h"
        const val Active_1h_in_3d = "Active_1h_in_3d"
        const val Active_2h_in_5d = "Active_2h_in_5d"
        const val Active_4h_in_7d = "Active_4h_in_7d"
    }

    companion object {
        private const val TAG = "TimeUsageService"
    }
}
