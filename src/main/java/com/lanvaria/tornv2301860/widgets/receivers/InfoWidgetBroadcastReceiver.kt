/*
 * Handles taps on the info widget. Item and open-app taps start the app's launch activity. The
 * refresh action does not broadcast an update; instead it schedules a one-off run of
 * WidgetUpdateJobService under a fixed job id, cancelling any pending job with that id first, so
 * repeated taps leave at most one queued. A toast confirms each refresh request whether or not
 * scheduling succeeded, and a null context, intent or action, or an unlisted action, is ignored.
 */
package com.lanvaria.tornv2301860.widgets.receivers

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.lanvaria.tornv2301860.widgets.updater.WidgetUpdateJobService
import logging.AppLoggerHolder
import com.lanvaria.tornv2301860.utils.Utils

class InfoWidgetBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        AppLoggerHolder.logger.log()

        context?.let { safeContext ->
            intent?.action?.let {
                when (it) {
                    "torn_widget_info_open_item_click_action" -> {
                        val launchIntent = safeContext.packageManager.getLaunchIntentForPackage(safeContext.packageName)
                        val selectedItemUri: String? = intent.getStringExtra("torn_widget_profile,bars,notifications,cooldowns_open_item_click_action")
                        launchIntent?.putExtra("URL", selectedItemUri)
                        safeContext.startActivity(launchIntent)
                        return
                    }

                    "torn_widget_info_open_app_click_action" -> {
                        val launchIntent = safeContext.packageManager.getLaunchIntentForPackage(safeContext.packageName)
                        // Unlike the events and messages receivers, the open-app tap adds no extra
                        // to the launch intent.
                        safeContext.startActivity(launchIntent)
                        return
                    }

                    "torn_widget_info_refresh_action" -> {
                        // This branch has no return, but nothing follows the when block, so the
                        // effect is the same.
                        updateInfoWidget(context)
                    }
                }
            }
        }
    }

    /**
     * Cancel and schedule use the same id; reusing it is what lets a new tap replace the previous
     * job instead of adding a second one.
     */
    private fun updateInfoWidget(context: Context) {
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val componentName = ComponentName(context, WidgetUpdateJobService::class.java)

        // Cancel the existing job with the same ID
        jobScheduler.cancel(123123123)

        // Create a new job with the same ID
        val jobInfo = JobInfo.Builder(123123123, componentName)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setOverrideDeadline(1L)
            .build()
        // The job asks for any network, but its 1 ms override deadline lets the scheduler start it
        // almost at once even without one. Any exception from schedule is caught and logged, so a
        // failure does not stop the toast below.
        try {
            jobScheduler.schedule(jobInfo)
            AppLoggerHolder.logger.log()
        } catch (ex: Exception) {
            AppLoggerHolder.logger.logError()
        }

        // Reached on both the success and the failure path.
        Utils.showToast(context, "Refreshing widgets")
        AppLoggerHolder.logger.log()
    }
}
