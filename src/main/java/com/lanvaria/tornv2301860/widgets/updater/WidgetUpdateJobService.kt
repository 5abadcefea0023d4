/*
 * Refreshes the app's home-screen widgets from a periodic background job. onStartJob re-queues the
 * same job about a minute out and, when an API key is stored, launches a coroutine that runs
 * prepareUpdate. prepareUpdate builds the selection list from the widget flags in
 * "widget_active_state", and fetchData requests it with retries. On success, updateWidgetData
 * stores the result and preloadAndBroadcast redraws the Glance widgets and sends update broadcasts
 * to the other providers. Each run schedules the next, so the job keeps repeating on its own.
 */
package com.lanvaria.tornv2301860.widgets.updater

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import androidx.glance.appwidget.updateAll
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.services.ServerService
import app.widget.update.updateWidgetData
import com.lanvaria.tornv2301860.widgets.data.TornApiData
import com.lanvaria.tornv2301860.widgets.ui.EventsWidget
import com.lanvaria.tornv2301860.widgets.ui.InfoWidget
import com.lanvaria.tornv2301860.widgets.ui.LogWidget
import com.lanvaria.tornv2301860.widgets.ui.MessagesWidget
import app.cooldown2.BannerHost
import app.cooldown2.CooldownPanel
import app.cooldown2.CooldownWidget
import app.cooldown2.TileHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import logging.AppLoggerHolder
import logging.AppLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import app.widget2.StatusesWidget
import glancewidgets.MedicalWidget
import java.net.UnknownHostException

class WidgetUpdateJobService : JobService() {

    /**
     * Work launched here runs apart from the job's lifecycle: onStopJob never cancels it and
     * nothing else does either.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onStartJob(parameters: JobParameters?): Boolean {
        AppLoggerHolder.logger.debug()

        Firebase.crashlytics.setUserId(UserRepository(applicationContext).id.toString())

        val repository = UserRepository(applicationContext)
        scope.launch {
            // An empty or null key only skips the fetch, and the rescheduling below still runs, so
            // the chain keeps going until a key appears.
            if (!repository.api.isNullOrEmpty()) {
                prepareUpdate()
            }
        }

        val componentName = ComponentName(applicationContext, WidgetUpdateJobService::class.java)

        // The job may run from 60 s to 100 s after scheduling, on any network. Being persisted
        // means it survives a reboot, which the platform only allows with the boot-completed
        // permission.
        val jobInfo = JobInfo.Builder(JOB_ID, componentName)
            .setPersisted(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(60 * 1000L)
            .setOverrideDeadline(100000)
            .build()

        val jobScheduler: JobScheduler = applicationContext.getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        // Cancelling the same JOB_ID first replaces any pending copy, so at most one instance
        // stays queued.
        jobScheduler.cancel(JOB_ID)
        jobScheduler.schedule(jobInfo)

        AppLogger.log()

         // Returning false tells the system the job is already finished, so it does not wait for
         // the launched coroutine.
         return false
    }

    override fun onStopJob(parameters: JobParameters?): Boolean {
        // Returning true asks the system to reschedule the job if it is stopped early.
        return true
    }

    // Requests only the selections needed by the widgets that are currently active
    internal suspend fun prepareUpdate() {
        val context = applicationContext
        // The flags are keyed by each widget class's simpleName, so renaming a class changes its
        // key. For example, with only InfoWidget and StatusesWidget active, this gives
        // "notifications,profile,bars,icons". With none active, the list is empty and the request
        // still goes out with an empty selections value.
        val selections = buildList {
            if (listOf(
                    CooldownWidget::class.java,
                    TileHost::class.java,
                    BannerHost::class.java,
                    CooldownPanel::class.java,
                    MedicalWidget::class.java
                ).any { context.getSharedPreferences("widget_active_state", MODE_PRIVATE).getBoolean(it.simpleName, false) }
            ) add("cooldowns")

            if (applicationContext.getSharedPreferences("widget_active_state", MODE_PRIVATE).getBoolean(InfoWidget::class.java.simpleName, false)) {
                addAll(listOf("notifications", "profile", "bars"))
            }

            if (applicationContext.getSharedPreferences("widget_active_state", MODE_PRIVATE).getBoolean(StatusesWidget::class.java.simpleName, false)) {
                add("icons")
            }
        }

        // Failures are dropped, so on any error nothing is stored and no widget is refreshed.
        fetchData(
            selections.joinToString(","),
            onSuccess = { data, _ ->
                updateWidgetData(this, data, UserRepository(applicationContext).api)
                preloadAndBroadcast()
            },
            onError = { }
        )
    }

    /**
     * Each cooldown-type Glance widget is updated for both constructor arguments 0 and 1. The
     * remaining providers are refreshed by broadcast below.
     */
    internal suspend fun preloadAndBroadcast() {
        CooldownWidget(0).updateAll(applicationContext)
        CooldownWidget(1).updateAll(applicationContext)
        TileHost(0).updateAll(applicationContext)
        TileHost(1).updateAll(applicationContext)
        BannerHost(0).updateAll(applicationContext)
        BannerHost(1).updateAll(applicationContext)
        CooldownPanel(0).updateAll(applicationContext)
        CooldownPanel(1).updateAll(applicationContext)
        MedicalWidget().updateAll(applicationContext)
        StatusesWidget().updateAll(applicationContext)

        // Each intent carries every placed id for that provider. With no instances placed, the id
        // array is empty and the broadcast is still sent.
        listOf(
            InfoWidget::class.java,
            LogWidget::class.java,
            EventsWidget::class.java,
            MessagesWidget::class.java
        ).forEach { widgetClass ->
            Intent(applicationContext, widgetClass).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(applicationContext)
                        .getAppWidgetIds(ComponentName(applicationContext, widgetClass))
                )
            }.also { applicationContext.sendBroadcast(it) }
        }
    }

    /**
     * Only thrown exceptions trigger a retry. A response with an error status is returned at once
     * and judged by fetchData. With the default 3 attempts there are at most two 2 s pauses before
     * null is returned.
     */
    private suspend fun executeWithRetry(request: Request, client: OkHttpClient, attempts: Int = 3): Response? {
        repeat(attempts) { attempt ->
            try {
                // Because repeat is inline, this return leaves executeWithRetry itself on the
                // first call that doesn't throw.
                return withContext(Dispatchers.IO) {
                    client.newCall(request).execute()
                }
            } catch (e: UnknownHostException) {
                e.message
                AppLoggerHolder.logger.error()
            } catch (e: Exception) {
                e.message
                AppLoggerHolder.logger.error()
            }

            if (attempt < attempts - 1) {
                delay(2000)
            }
        }
        AppLoggerHolder.logger.debug()
        return null
    }

    private suspend fun fetchData(
        selections: String,
        onSuccess: suspend (TornApiData, String?) -> Unit,
        onError: ((Exception) -> Unit)?
    ) {
        AppLoggerHolder.logger.debug()

        val userRepository = UserRepository(applicationContext)
        val api = userRepository.api

        // Unknown keys are ignored so that extra fields in the response don't make decoding fail.
        val json = Json { ignoreUnknownKeys = true }

        // Appending the current time makes each URL distinct, together with the no-cache header.
        val timeStamp = System.currentTimeMillis()
        val baseUrl =
            "${ServerService(applicationContext).getUserApiUrl()}?selections=$selections&key=$api&limit=15&timestamp="

        val request = Request.Builder()
            .url("$baseUrl$timeStamp")
            .header("comment", "TornMobileApp")
            .header("Cache-Control", "no-cache")
            .build()

        val client = OkHttpClient()

        val response = executeWithRetry(request, client)
        if (response == null) {
            onError?.invoke(Exception("Request failed after retries"))
            return
        }

        // use closes the response on every early return below as well as after onSuccess.
        response.use {
            if (!response.isSuccessful) {
                onError?.invoke(Exception("Request failed with code: ${response.code}"))
                return
            }

            val body = try {
                response.body?.string()
            } catch (e: Exception) {
                onError?.invoke(e)
                return
            }

            // A null body and an empty string are both reported as failures.
            if (body.isNullOrEmpty()) {
                onError?.invoke(Exception("Empty response body"))
                return
            }

            // A body that isn't JSON, an "error" that isn't an object, or JSON that doesn't fit
            // TornApiData is reported like the other failures.
            val tornApiData = try {
                val jsonObject = JSONObject(body)
                // Error replies are checked before decoding. An error object without "code" logs
                // -1, and one without "error" reports "Unknown error".
                if (jsonObject.has("error")) {
                    val errorObject = jsonObject.getJSONObject("error")
                    val code = errorObject.optInt("code", -1)
                    val errorMessage = errorObject.optString("error", "Unknown error")

                    Firebase.crashlytics.log("API Error: Code: $code, Message: $errorMessage")
                    onError?.invoke(Exception("API error: $errorMessage"))
                    return
                }

                json.decodeFromString(TornApiData.serializer(), body)
            } catch (e: Exception) {
                onError?.invoke(e)
                return
            }

            // The server's Date header may be null. prepareUpdate's success handler ignores it.
            val date = response.header("Date")
            onSuccess(tornApiData, date)
        }
    }

    companion object {
        /**
         * The same fixed id is used to cancel and to schedule, which keeps a single queued job.
         */
        private const val JOB_ID = 123123123

        /**
         * Entry points of the two steps for callers holding the service (checkForUpdates).
         */
        suspend fun prepareUpdate(service: WidgetUpdateJobService) = service.prepareUpdate()

        suspend fun preloadAndBroadcast(service: WidgetUpdateJobService) = service.preloadAndBroadcast()

        private val updateSections = listOf("cooldowns", "icons", "profile", "bars", "notifications", "log", "events", "messages")
    }
}
