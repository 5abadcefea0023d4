/*
 * Implements several callback interfaces in one class, and most of its methods branch on the mode
 * given at construction, so each instance acts as one particular callback. applyState handles
 * feature toggles: switching event tracking, installing a crash handler and uploading crash-shield
 * files, uploading sorted error reports, or starting a monitor task scheduled every 500 ms. The
 * other methods convert ChatConnectionRequest payloads to marks, apply sRGB or ColorTransfer
 * curves, log task failures and results, and map stored work records to WorkStatus values.
 */
package app.diagnostics

import android.util.Log
import androidx.glance.appwidget.protobuf.j0_2
import androidx.work.impl.model.WorkSpec
import app.state.BundleCallback
import chat.ChatConnectionRequest
import color.ColorTransfer
import color.TransferFunction
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import crash.CrashHandler
import errors.ErrorReport
import features.BatchPreparer
import features.Environment
import features.Feature
import features.FeatureCallback
import features.Features
import features.ReportFileFilter
import geometry.Span
import instrument.InstrumentSettings
import instrument.InstrumentStorage
import io.sentry.Sentry
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import listops.ListSorting
import listops.SizeHints
import logging.Logs
import mapping.Mapper
import marks.Mark
import marks.MarkConverter
import marks.MarkState
import marks.MarkStyle
import monitor.MonitorScheduler
import monitor.MonitorStarter
import ordering.ReportOrder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import plugins.Plugin
import reporting.PendingReports
import reports.ReportCallback
import requests.RequestFactory
import safety.CrashGuard
import scheduling.RunTimeCalculator
import sdk.ApiRequest
import sdk.BatchTask
import sdk.RequestBatch
import sdk.Sdk
import sdk.SdkState
import services.AuthService
import services.ResultCallback
import supply.LazyValue
import sync.SyncJob
import sync.SyncScopes
import text.Strings
import toggles.Toggle
import tracking.EventTracker
import work.PeriodInfo
import work.WorkData
import work.WorkState
import work.WorkStatus
import workdb.WorkRecord

/**
 * mode selects the branch in applyState, convertColor, gammaEncode and onFailure; isEnabled, get,
 * onComplete and apply ignore it.
 */
class DiagnosticsCallback(
    val mode: Int,
) : FeatureCallback, TransferFunction, LazyValue, Mapper,
    Toggle, BundleCallback, Plugin, OnFailureListener, OnCompleteListener<String>, MarkConverter {
    companion object {

        /**
         * Returns at once for false, so disabling never removes an installed handler. The install
         * runs under CrashHandler.lock and happens once; a second call only logs a warning.
         */
        private fun enableCrashShield(enabled: Boolean) {
            if (!enabled) return
            synchronized(CrashHandler.lock) {
                val sdk = Sdk
                if (SdkState.isReady()) {
                    PendingReports.send()
                }
                if (CrashHandler.instance != null) {
                    Log.w("N4.a", "Already enabled!")
                } else {
                    // The previous default handler is passed to the CrashHandler that replaces it.
                    val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
                    val handler = CrashHandler(defaultHandler)
                    CrashHandler.instance = handler
                    Thread.setDefaultUncaughtExceptionHandler(handler)
                }
            }
            // Uploading needs the feature flag, a ready SDK and an unrestricted environment.
            // CrashGuard.enabled is set whenever the flag is on, even if nothing is uploaded.
            if (Features.isEnabled(Feature.CrashShield)) {
                InstrumentSettings.debugLogging = true
                if (SdkState.isReady() && !Environment.isRestricted()) {
                    val reportDir = InstrumentStorage.reportDirectory()
                    // A missing directory and a null result from listFiles both become an empty
                    // array, so the loop then does nothing.
                    val reportFiles =
                        (if (reportDir == null) emptyArray<File>() else reportDir.listFiles(ReportFileFilter(3)))
                            ?: emptyArray<File>()
                    val list = mutableListOf<ApiRequest>()
                    for (file in reportFiles) {
                        val data = j0_2.x(file)
                        // Each valid file becomes one POST to "<appId>/instruments" (app id abc
                        // gives abc/instruments), with the data's string stored under
                        // crash_shield. A JSONException skips only that file.
                        if (data.isValid()) {
                            val obj = JSONObject()
                            try {
                                obj.put("crash_shield", data.toString())
                                val tag = ApiRequest.TAG
                                list.add(
                                    RequestFactory.newPost(
                                        null,
                                        String.format(
                                            "%s/instruments",
                                            Sdk.appId(),
                                        ),
                                        obj,
                                        ReportCallback(data, 0),
                                    ),
                                )
                            } catch (unused: JSONException) {
                            }
                        }
                    }
                    // No batch is built or executed when no file produced a request.
                    if (list.isNotEmpty()) {
                        val batch = RequestBatch(list)
                        val tag = ApiRequest.TAG
                        BatchPreparer.prepare(batch)
                        BatchTask(batch).executeOnExecutor(Sdk.executor())
                    }
                }
                CrashGuard.enabled = true
            }
            Features.isEnabled(Feature.ThreadCheck)
        }
    }

    /**
     * Always returns false, whatever the mode.
     */
    override fun isEnabled(): Boolean = false

    /**
     * Mode 0 toggles event tracking, 13 the crash shield and 14 error-report upload; every other
     * mode starts the monitor. Only mode 0 acts on false.
     */
    override fun applyState(enabled: Boolean) {
        when (mode) {
            0 -> {
                val tracker = EventTracker
                // The set is skipped entirely while CrashGuard blocks EventTracker, and any
                // Throwable it raises goes to CrashGuard instead of propagating.
                if (!CrashGuard.isBlocked(EventTracker::class.java)) {
                    try {
                        EventTracker.active.set(enabled)
                    } catch (error: Throwable) {
                        CrashGuard.handle(error, EventTracker::class.java)
                    }
                }
            }
            13 -> enableCrashShield(enabled)
            14 -> {
                if (enabled) {
                    val sdk = Sdk
                    if (SdkState.isReady() && !Environment.isRestricted()) {
                        val reportDir = InstrumentStorage.reportDirectory()
                        val reportFiles: Array<File> =
                            (if (reportDir == null) emptyArray<File>() else reportDir.listFiles(ReportFileFilter(4)))
                                ?: emptyArray<File>()
                        val reports = ArrayList<ErrorReport>()
                        for (file in reportFiles) {
                            val report = ErrorReport()
                            val name = file.name
                            report.fileName = name
                            // When json is present, a missing timestamp becomes 0 but a missing
                            // error_message stays null, and the check below drops such a report.
                            val json =
                                InstrumentStorage.readReport(name)
                            if (json != null) {
                                report.timestamp = json.optLong("timestamp", 0L)
                                report.errorMessage = json.optString("error_message", null)
                            }
                            if (report.errorMessage != null && report.timestamp != null) {
                                reports.add(report)
                            }
                        }
                        // Sorting comes before trimming, so ReportOrder(4) decides which reports
                        // fall into the first 1000.
                        ListSorting.sortWith(reports, ReportOrder(4))
                        val jsonArray = JSONArray()
                        // At most 1000 reports are sent.
                        var i = 0
                        // With 1500 reports, indices 0 to 999 go into the array, while
                        // ReportCallback still receives the whole sorted list.
                        while (i < reports.size && i != 1000) {
                            jsonArray.put(reports[i])
                            i++
                        }
                        InstrumentStorage.sendReports("error_reports", jsonArray, ReportCallback(reports, 1))
                    }
                }
            }
            else -> {
                if (enabled) {
                    val started = MonitorStarter.started
                    // The class lock plus started.getAndSet(true) lets only the first enabling
                    // call start and schedule the monitor. started is set before startMonitoring
                    // runs, so a later call never retries, even after an exception.
                    synchronized(MonitorStarter::class.java) {
                        if (!CrashGuard.isBlocked(MonitorStarter::class.java)) {
                            val schedule =
                                try {
                                    if (MonitorStarter.started.getAndSet(true)) {
                                        false
                                    } else {
                                        val sdk = Sdk
                                        if (SdkState.isReady()) {
                                            MonitorStarter.startMonitoring()
                                        }
                                        val schedulerState = MonitorScheduler.state
                                        // schedule is true only when the scheduler class is not
                                        // blocked. A Throwable anywhere in this block goes to
                                        // CrashGuard and yields false.
                                        !CrashGuard.isBlocked(MonitorScheduler::class.java)
                                    }
                                } catch (error: Throwable) {
                                    CrashGuard.handle(error, MonitorStarter::class.java)
                                    false
                                }
                            if (schedule) {
                                // Runs the monitor task every 500 ms.
                                try {
                                    // With an initial delay of 0, the first run starts at once.
                                    // The fixed delay puts 500 ms between the end of one run and
                                    // the start of the next.
                                    MonitorScheduler.executor.scheduleWithFixedDelay(
                                        MonitorScheduler.task,
                                        0L,
                                        500L,
                                        TimeUnit.MILLISECONDS,
                                    )
                                } catch (error: Throwable) {
                                    // A scheduling failure is reported against MonitorScheduler;
                                    // if that report itself throws, it is handled under
                                    // MonitorStarter.
                                    try {
                                        CrashGuard.handle(error, MonitorScheduler::class.java)
                                    } catch (handlerError: Throwable) {
                                        CrashGuard.handle(handlerError, MonitorStarter::class.java)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mode 27 maps the Span's start and end through the span itself and flags the mark when the
     * cross state is CROSSED. Mode 28 uses the secondary style, and every other mode uses the
     * primary one.
     */
    override fun convertColor(container: ChatConnectionRequest): Mark {
        when (mode) {
            27 -> {
                val span = container.payload as Span
                return Mark(span.map(span.start), span.map(span.end), container.crossState() == MarkState.CROSSED)
            }
            28 -> return MarkFactory.create(container, MarkStyle.secondary)
            else -> return MarkFactory.create(container, MarkStyle.primary)
        }
    }

    /**
     * Modes 1 and 2 apply the piecewise curve to the magnitude, and copySign restores the input's
     * sign, so negative values mirror positive ones. Modes 3 to 6 delegate to ColorTransfer, and
     * any other mode returns the value unchanged.
     */
    override fun gammaEncode(value: Double): Double {
        when (mode) {
            1 -> {
                // sRGB: linear to encoded
                val magnitude = if (value < 0.0) -value else value
                // Example: 0.001 lies below the 0.0031308049535603718 breakpoint, so it takes the
                // linear part: 0.001 / 0.07739938080495357 is about 0.0129.
                return Math.copySign(
                    if (magnitude >= 0.0031308049535603718) {
                        (Math.pow(magnitude, 0.4166666666666667) - 0.05213270142180095) / 0.9478672985781991
                    } else {
                        magnitude / 0.07739938080495357
                    },
                    value,
                )
            }
            2 -> {
                // sRGB: encoded to linear
                val magnitude = if (value < 0.0) -value else value
                // Example: -0.5 has magnitude 0.5, which is above 0.04045, so
                // pow(0.9478672985781991 * 0.5 + 0.05213270142180095, 2.4) is about 0.214, and
                // copySign returns about -0.214.
                return Math.copySign(
                    if (magnitude >= 0.04045) {
                        Math.pow(0.9478672985781991 * magnitude + 0.05213270142180095, 2.4)
                    } else {
                        magnitude * 0.07739938080495357
                    },
                    value,
                )
            }
            3 -> {
                val coefficients = ColorTransfer.coefficients
                // Modes 3 and 4 pair encode and decode on the standard curve; 5 and 6 do the same
                // on the alternate curve.
                return ColorTransfer.encode(ColorTransfer.standardCurve, value)
            }
            4 -> {
                val coefficients = ColorTransfer.coefficients
                return ColorTransfer.decode(ColorTransfer.standardCurve, value)
            }
            5 -> {
                val coefficients = ColorTransfer.coefficients
                return ColorTransfer.encodeAlternate(ColorTransfer.alternateCurve, value)
            }
            6 -> {
                val coefficients = ColorTransfer.coefficients
                return ColorTransfer.decodeAlternate(ColorTransfer.alternateCurve, value)
            }
            else -> return value
        }
    }

    /**
     * Any call throws IllegalStateException, so this value must never be read.
     */
    override fun get(): Any {
        throw IllegalStateException()
    }

    /**
     * Modes 23 and 24 only log an error. Every other mode logs and flushes, then sends the built
     * auth message to Sentry.
     */
    override fun onFailure(exception: Exception) {
        when (mode) {
            23 -> {
                exception.message
                Logs.logger.error()
            }
            24 -> {
                exception.message
                Logs.logger.error()
            }
            else -> {
                val companion = AuthService.Companion
                // Example: a message of timeout yields "addOnFailureListener; Collection: auth;
                // exception: timeout".
                val s =
                    Strings.concat(
                        "addOnFailureListener; Collection: auth; exception: ",
                        exception.message,
                    )
                val logger = Logs.logger
                logger.log()
                logger.flush()
                Sentry.captureMessage(s)
            }
        }
    }

    /**
     * A failed task only logs. On success the String result must be non-null, since !! throws
     * NullPointerException otherwise.
     */
    override fun onComplete(task: Task<String>) {
        if (!task.isSuccessful) {
            Logs.logger.error()
        } else {
            val token = task.result!!
            val callback = ResultCallback(1)
            // The token goes into SyncJob(1, ...) with a ResultCallback(1), and that job is passed
            // with SyncScopes.background to I_2.I.
            androidx.room.I_2.I(SyncScopes.background, SyncJob(1, token, callback))
        }
    }

    /**
     * Maps a list of WorkRecord to WorkStatus values in the same order; null input returns null
     * and an empty list returns an empty list. The cast is unchecked, so an element of another
     * type fails with ClassCastException inside the loop.
     */
    override fun apply(impossible: Any?): Any? {
        val list = impossible as List<*>?
        val mapper = WorkSpec.z
        if (list != null) {
            // SizeHints.sizeOrDefault supplies the initial capacity, with 10 as its fallback; this
            // affects only allocation.
            val statuses = ArrayList<WorkStatus>(SizeHints.sizeOrDefault(list, 10))
            for (record in list as Iterable<WorkRecord>) {
                val progressList = record.progress
                val state = record.state
                // Only the first progress entry is used; when there is none, WorkData.EMPTY is
                // used instead.
                val progress = if (progressList.isNotEmpty()) progressList[0] else WorkData.EMPTY
                // UUID.fromString throws IllegalArgumentException for an id that is not a valid
                // UUID, which aborts the whole mapping.
                val id = UUID.fromString(record.id)
                // Tags are copied into a new HashSet, so later changes to the record's collection
                // do not reach the status.
                val tags = HashSet(record.tags)
                val outputData = record.outputData
                val attemptCount = record.runAttemptCount
                val generation = record.generation
                val constraints = record.constraints
                val initialDelay = record.initialDelay
                val interval = record.intervalDuration
                // A zero interval gives null PeriodInfo; a nonzero interval is paired with
                // record.flexDuration.
                val periodInfo =
                    if (interval != 0L) PeriodInfo(interval, record.flexDuration) else null
                // Only ENQUEUED work gets a computed next run time, and every other state gets
                // Long.MAX_VALUE. backedOff is true once attemptCount exceeds 0, so 2 attempts
                // pass true and 2, and the periodic flag is interval != 0.
                val nextRunTime = if (state == WorkState.ENQUEUED) {
                    val workMapper = WorkSpec.z
                    val backedOff = state == WorkState.ENQUEUED && attemptCount > 0
                    RunTimeCalculator.nextRunTime(
                        backedOff,
                        attemptCount,
                        record.backoffPolicy,
                        record.backoffDelay,
                        record.lastEnqueueTime,
                        record.periodCount,
                        interval != 0L,
                        initialDelay,
                        record.flexDuration,
                        interval,
                        record.nextScheduleTimeOverride,
                    )
                } else {
                    Long.MAX_VALUE
                }
                statuses.add(
                    WorkStatus(
                        id,
                        state,
                        tags,
                        outputData,
                        progress,
                        attemptCount,
                        generation,
                        constraints,
                        initialDelay,
                        periodInfo,
                        nextRunTime,
                        record.stopReason,
                    ),
                )
            }
            return statuses
        }
        return null
    }
}
