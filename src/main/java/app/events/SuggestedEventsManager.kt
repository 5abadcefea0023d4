/*
 * Collects event names from a JSON settings payload and decides, for each activity, whether
 * ComposeScope starts or stops tracking it. loadSettings fetches settings for the application id
 * and passes the events JSON to parseEvents, which fills the two shared sets. If either set is
 * non-empty, loadSettings initializes Tensor with a storage folder and reprocesses the current
 * activity. processActivity starts tracking only when initialized is true, Tensor reports
 * initialized and at least one set has entries; otherwise it stops tracking. Each entry point
 * returns at once when ReflectionGuard marks the class guarded.
 */
package app.events

import android.app.Activity
import app.diagnostics.ActivityTracker
import app.guard.ReflectionGuard
import app.io.AppServices
import app.sdk.ExecutorHolder
import app.settings.SettingsFetcher
import app.storage.FileStore
import app.util2.ComposeScope
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object SuggestedEventsManager {
    /**
     * processActivity can take the start-tracking branch only while this flag is true.
     */
    @JvmField
    val initialized = AtomicBoolean(false)

    /**
     * Insertion-ordered set that parseEvents only adds to and never clears, so a name repeated
     * across parses or within one array is kept once.
     */
    @JvmField
    val productionEvents = LinkedHashSet<String>()

    @JvmField
    val eligibleForPredictionEvents = LinkedHashSet<String>()

    /**
     * Synchronized on the object, so concurrent callers run one at a time, but the work is handed
     * to the shared executor as AppServices(7), so this returns before that work finishes.
     */
    @JvmStatic
    @Synchronized
    fun initialize() {
        if (ReflectionGuard.isGuarded(SuggestedEventsManager::class.java)) {
            return
        }
        try {
            ExecutorHolder.getExecutor().execute(AppServices(7))
        } catch (th: Throwable) {
            ReflectionGuard.handleThrowable(th, SuggestedEventsManager::class.java)
        }
    }

    @JvmStatic
    fun processActivity(activity: Activity) {
        if (ReflectionGuard.isGuarded(SuggestedEventsManager::class.java)) {
            return
        }
        try {
            // When the flag is false, control skips straight to stopTracking below.
            if (initialized.get()) {
                val tensorGuarded = ReflectionGuard.isGuarded(Tensor::class.java)
                // Defaults to false, so a guarded Tensor class or a throw from
                // Tensor.isInitialized both end in stopTracking.
                var productionModeEnabled = false
                if (!tensorGuarded) {
                    try {
                        productionModeEnabled = Tensor.isInitialized
                    } catch (th: Throwable) {
                        ReflectionGuard.handleThrowable(th, Tensor::class.java)
                    }
                }
                // Example: initialized true, Tensor initialized, productionEvents empty,
                // eligibleForPredictionEvents {"x"}, so tracking starts and the method returns
                // before the stop path.
                if (productionModeEnabled
                    && (!productionEvents.isEmpty() || !eligibleForPredictionEvents.isEmpty())
                ) {
                    // Reading the field makes sure the observer class is loaded
                    GetChatMainTask.observers
                    ComposeScope.startTracking(activity)
                    return
                }
            }
            // Reached whenever any start condition fails, including when the manager is not yet
            // initialized.
            GetChatMainTask.observers
            ComposeScope.stopTracking(activity)
        } catch (e: Exception) {
        } catch (th: Throwable) {
            ReflectionGuard.handleThrowable(th, SuggestedEventsManager::class.java)
        }
    }

    /**
     * Each early return (no settings, no eventsConfig, both sets empty, no directory) leaves
     * Tensor uninitialized; Tensor.initialize runs before processActivity so that the activity is
     * judged after Tensor is set up.
     */
    fun loadSettings() {
        if (ReflectionGuard.isGuarded(this)) {
            return
        }
        try {
            val appSettings = SettingsFetcher.querySettings(ExecutorHolder.getApplicationId(), false) ?: return
            val jsonString = appSettings.eventsConfig ?: return
            parseEvents(jsonString)
            // The sets are not cleared before parsing, so entries from an earlier call also count
            // toward this check.
            if (productionEvents.isEmpty() && eligibleForPredictionEvents.isEmpty()) {
                return
            }
            val folder = FileStore.getDirectory() ?: return
            Tensor.initialize(folder)
            val currentActivityRef = ActivityTracker.currentActivity
            // The tracked reference may be absent or already cleared, in which case no activity is
            // reprocessed.
            val currentActivity = currentActivityRef?.get() as Activity?
            if (currentActivity != null) {
                processActivity(currentActivity)
            }
        } catch (e: Exception) {
        } catch (th: Throwable) {
            ReflectionGuard.handleThrowable(th, this)
        }
    }

    /**
     * Missing keys are skipped. Malformed JSON or a non-string entry throws and is swallowed by
     * the Exception catch, and any names added before the failure stay in the sets.
     */
    fun parseEvents(jsonString: String) {
        if (ReflectionGuard.isGuarded(this)) {
            return
        }
        try {
            val jsonObject = JSONObject(jsonString)
            if (jsonObject.has("production_events")) {
                val productionEventsArray = jsonObject.getJSONArray("production_events")
                for (i in 0 until productionEventsArray.length()) {
                    productionEvents.add(productionEventsArray.getString(i))
                }
            }
            if (jsonObject.has("eligible_for_prediction_events")) {
                val eligibleEventsArray = jsonObject.getJSONArray("eligible_for_prediction_events")
                for (i in 0 until eligibleEventsArray.length()) {
                    eligibleForPredictionEvents.add(eligibleEventsArray.getString(i))
                }
            }
        } catch (e: Exception) {
        } catch (th: Throwable) {
            ReflectionGuard.handleThrowable(th, this)
        }
    }
}
