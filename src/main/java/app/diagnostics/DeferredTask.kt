/*
 * Bundles one of four deferred actions into a Runnable, chosen by an integer mode. Each action
 * carries a Long and two untyped slots, and the slots' real types depend on the mode. Mode 0
 * updates the shared session in SessionTracker, mode 1 posts an ActionRunnable after a delay, and
 * the remaining modes forward to static helpers. Slots are cast only inside run, so a mode paired
 * with the wrong payload fails there with ClassCastException.
 */
package app.diagnostics

import actions.ActionRunnable
import android.content.Context
import android.content.res.Configuration
import com.android.billingclient.api.Purchase
import features.SettingsStore
import io.sentry.android.core.AppComponentsBreadcrumbsIntegration
import io.sentry.android.replay.capture.BufferCaptureStrategy
import replay.CaptureConfig
import sdk.Sdk
import app.core.BillingManager

/**
 * Modes 0 and 1 can only be built through this constructor; any mode other than 0, 1 or 2 takes
 * the else branch in run.
 */
class DeferredTask(
    val mode: Int,
    val value: Long,
    val container: Any?,
    val modality: Any?,
) : Runnable {

    constructor(
        integration: AppComponentsBreadcrumbsIntegration,
        timestamp: Long,
        configuration: Configuration,
    ) : this(2, timestamp, integration, configuration)

    constructor(
        strategy: BufferCaptureStrategy,
        config: CaptureConfig,
        timestamp: Long,
    ) : this(3, timestamp, strategy, config)

    override fun run() {

        when (mode) {
            0 -> {
                val min = value
                val telemetryStr = container as String
                val dc = modality as Context
                val pf = SessionTracker.currentSession
                val lastTimeMinutes = pf?.lastEventTime
                // A current session whose lastEventTime is null takes neither branch below; it
                // only gets the new time and is saved.
                if (SessionTracker.currentSession == null) {
                    SessionTracker.currentSession = SessionInfo(min, null)
                    val elapsedMinutes = SessionTracker.sourceInfo
                    SessionLogger.logStart(dc, telemetryStr, elapsedMinutes)
                } else if (lastTimeMinutes != null) {

                    // Example with no settings: last event 1000 and value 70000 give 69000, which
                    // is above 60 * 1000 = 60000, so the old session is logged as ended and a new
                    // one starts; 5000 instead only adds one interruption.
                    val minutesElapsed = min - lastTimeMinutes

                    val metadataObj = SessionTracker.TAG
                    val telemetryDifferenceThreshold = SettingsStore.settingsFor(Sdk.appId())
                    if (minutesElapsed > (telemetryDifferenceThreshold?.sessionTimeout ?: 60) * 1000) {
                        SessionLogger.logEnd(telemetryStr, SessionTracker.currentSession, SessionTracker.sourceInfo)
                        val elapsedMinutes = SessionTracker.sourceInfo
                        SessionLogger.logStart(dc, telemetryStr, elapsedMinutes)
                        SessionTracker.currentSession = SessionInfo(min, null)
                    } else {
                        if (minutesElapsed > 1000L) {
                            SessionTracker.currentSession?.interruptionCount =
                                (SessionTracker.currentSession?.interruptionCount ?: 0) + 1
                        }
                    }

                }
                // Runs on every path, so a freshly created session is saved with its start value
                // as lastEventTime.
                SessionTracker.currentSession?.lastEventTime = min
                SessionTracker.currentSession?.save()
            }
            1 -> {
                val delay = value
                val purchasesToken = container as BillingManager
                val p = modality as Purchase
                val handler = BillingManager.handler
                val r =
                    ActionRunnable(14, container, modality)
                // The posted runnable holds the same BillingManager and Purchase, and value is the
                // delay handed to postDelayed.
                handler.postDelayed(r, delay)
            }
            2 -> {
                AppComponentsBreadcrumbsIntegration.d(
                    container as AppComponentsBreadcrumbsIntegration,
                    value,
                    modality as Configuration,
                )
            }
            else -> {
                BufferCaptureStrategy.a(container as BufferCaptureStrategy, modality as CaptureConfig, value)
            }
        }


    }
}
