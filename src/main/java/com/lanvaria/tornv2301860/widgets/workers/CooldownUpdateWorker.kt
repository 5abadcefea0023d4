/*
 * Fetches the logged-in user's drug, medical and booster cooldowns over HTTP, stores them in the
 * cooldowns widget DataStore, and redraws the cooldown widgets. The companion's schedule enqueues
 * this worker as unique periodic work, and cancel removes it only when no cooldown widget is
 * active. Each doWork run checks login state through UserRepository. It writes either the fetched
 * values or zeros under the three DataStore keys, then refreshes the eight widget classes so they
 * read that state. Finally it reschedules itself, and any exception makes WorkManager retry the
 * run.
 */
package com.lanvaria.tornv2301860.widgets.workers

import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.edit
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.widgets.stateDefinition.CooldownsData
import com.lanvaria.tornv2301860.widgets.stateDefinition.CooldownsStateDefinition
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.BoosterLtWidget
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.BoosterWidget
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.CooldownsLtWidget
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.CooldownsWidget
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.DrugLtWidget
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.DrugWidget
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.MedicalLtWidget
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.MedicalWidget
import com.lanvaria.tornv2301860.widgets.utils.WidgetUtils

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient
import okhttp3.Request

class CooldownUpdateWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    /**
     * Each worker instance has its own client, and one doWork run makes at most one blocking call
     * with it.
     */
    private val client = OkHttpClient()

    companion object {
        // schedule and cancel both use this name, so they act on the same single job.
        private const val WorkName = "CooldownUpdateWorker"

        // delay is in minutes. With REPLACE, a new call cancels the queued job and restarts the
        // timing from the new initial delay.
        fun schedule(context: Context, delay: Long = 0L) {
            val request = PeriodicWorkRequestBuilder<CooldownUpdateWorker>(1, TimeUnit.MINUTES)
                .setInitialDelay(delay, TimeUnit.MINUTES)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WorkName,
                ExistingPeriodicWorkPolicy.REPLACE,
                request
            )
        }

        fun cancel(context: Context) {
            // Removing one widget keeps the job alive while any other cooldown widget is still on
            // screen.
            if (!WidgetUtils.isAnyCooldownWidgetActive(context)) {
                WorkManager.getInstance(context).cancelUniqueWork(WorkName)
            }
        }
    }

    override suspend fun doWork(): Result = try {
        if(UserRepository(applicationContext).isLoggedIn) {
            val api = UserRepository(applicationContext).api
            Log.d("TAG", "doWork: fetching cooldowns")
            val request = Request.Builder()
                .url("${com.lanvaria.tornv2301860.services.ServerService(applicationContext).getUserApiUrl()}?selections=cooldowns&key=$api")
                .build()

        // execute() blocks the thread, so it runs on the IO dispatcher.
        val response = withContext(Dispatchers.IO) { client.newCall(request).execute() }
        // A failed status closes the response before throwing, and the catch below turns that into
        // Result.retry().
        if (!response.isSuccessful) {
            response.close()
            throw Exception("Network request failed")
        }

        val json = response.body?.string()
        if (json.isNullOrEmpty()) throw Exception("Empty response body")

        // Only the cooldowns part of the decoded payload is kept.
        val cooldowns = Json.decodeFromString(CooldownsData.serializer(), json).cooldowns
        withContext(Dispatchers.IO) {
            val dataStore = CooldownsStateDefinition.getDataStore(applicationContext, "")

            dataStore.edit { prefs ->
                prefs[CooldownsStateDefinition.DRUG_KEY] = cooldowns.drug
                prefs[CooldownsStateDefinition.MEDICAL_KEY] = cooldowns.medical
                prefs[CooldownsStateDefinition.BOOSTER_KEY] = cooldowns.booster
            }
        }
    }else{
        // When logged out, all three counters are set to zero, so the widgets stop showing earlier
        // values.
        withContext(Dispatchers.IO) {
            val dataStore = CooldownsStateDefinition.getDataStore(applicationContext, "")

            dataStore.edit { prefs ->
                prefs[CooldownsStateDefinition.DRUG_KEY] = 0
                prefs[CooldownsStateDefinition.MEDICAL_KEY] = 0
                prefs[CooldownsStateDefinition.BOOSTER_KEY] = 0
            }
        }
    }
       
        // The refresh runs only after the DataStore edit has finished, so each widget renders the
        // values just written.
        CooldownsWidget().updateAll(applicationContext)
        CooldownsLtWidget().updateAll(applicationContext)

        DrugWidget().updateAll(applicationContext)
        DrugLtWidget().updateAll(applicationContext)

        MedicalWidget().updateAll(applicationContext)
        MedicalLtWidget().updateAll(applicationContext)

        BoosterWidget().updateAll(applicationContext)
        BoosterLtWidget().updateAll(applicationContext)

        // The job is re-enqueued with a one-minute initial delay, and REPLACE restarts its
        // periodic timing.
        schedule(applicationContext, 1)

        Result.success()
    } catch (e: Exception) {
        e.printStackTrace()
        // Every exception, from the network, an empty body or JSON decoding, ends as a retry, not
        // a failure.
        Result.retry()
    }
}
