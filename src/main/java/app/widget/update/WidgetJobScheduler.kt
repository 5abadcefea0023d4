package app.widget.update

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import logging.AppLogger
import com.lanvaria.tornv2301860.widgets.updater.WidgetUpdateJobService

object WidgetJobScheduler {
    /**
     * Schedules a new job to force the background update service to run immediately.
     */
    fun scheduleJob(context: Context) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val componentName = ComponentName(context, WidgetUpdateJobService::class.java)
        // The id is fixed, so scheduling again replaces any pending job with this id.
        val builder = JobInfo.Builder(123123123, componentName)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setOverrideDeadline(0) // Run right away, even if the network requirement is not met yet

        scheduler.schedule(builder.build())
        AppLogger.e()
    }

    fun runJobImmediately(context: Context) = scheduleJob(context)
}
