/*
 * Dispatches a single Runnable, by its kind, to one of many small actions on target, so callers
 * can post varied work to handlers and executors through one class. run casts target to the type
 * its kind expects, so a mismatched kind and target throws ClassCastException when run. The
 * secondary constructor wraps a lambda under kind 13. The actions range from binding on-screen
 * views to Tensor, recreating an activity and closing idle pooled connections to copying bundled
 * sounds into shared storage and forwarding to library helpers.
 */
package app.events

import android.app.Activity
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.Trace
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController
import androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import api.request.ApiClient
import app.actionmode.ActionModeController
import app.activity.BackDispatcher
import app.activity.RunnableHolder
import app.browser3.TabController
import app.call.PendingCall
import app.compat.DeferredAction
import app.core.Sound
import app.datasource.DataRequest
import app.datasource.DataWatcher
import app.diagnostics.ViewUtils
import app.guard.ReflectionGuard
import app.main.SoundEntries
import app.media.ScanCompletedListener
import app.privacy.SensitiveViews
import app.recreate.RecreateCallbacks
import app.recreate.RecreateHelper
import app.recreate.RecreateTask
import app.render.RenderController
import app.transport.MultiHolder
import app.settings.ResultCallback
import app.settings.ResultMapper
import app.sheet.SettleRunnable
import app.state.CallState
import app.task.ThrottleListener
import app.task.Throttler
import app.textfield.ClearIconDelegate
import app.textfield.DropdownIconDelegate
import app.ui.ComposeHostView
import app.ui.PendingUpdate
import app.work.SessionTask
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.appcheck.internal.DefaultTokenRefresher
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.core.TransactionRunner
import com.lanvaria.tornv2301860.ui.MainActivity
import io.sentry.Sentry
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import net.jalvovia.client.HttpClient
import net.jalvovia.connection.PooledConnection
import net.jalvovia.pool.ConnectionPoolImpl
import net.jalvovia.tasks.TaskQueue
import net.jalvovia.util.IoUtil

class TaskRunnable(target: Any?, kind: Int) : Runnable {
    /**
     * Selects the branch of run; it is fixed at construction.
     */
    @JvmField
    val kind: Int = kind

    /**
     * Untyped receiver of the action, cast inside run according to kind; only kind 4 accepts null.
     */
    @JvmField
    val target: Any? = target

    /**
     * Lets a plain no-argument lambda be posted as a TaskRunnable that just invokes it.
     */
    constructor(action: () -> Unit) : this(action, 13)

    override fun run() {
        // Kinds outside 0 to 28, negative ones included, reach the else branch and treat target as
        // a TransactionRunner.
        when (kind) {
            0 -> {
                // Walks every view under the activity's root and binds each non-sensitive one with
                // short text to Tensor under the activity's local class name.
                val task = target as GetChatMainTask
                if (!ReflectionGuard.isGuarded(GetChatMainTask::class.java)) {
                    try {
                        val activityRef = task.activityRef
                        // The activity reference is read twice; if it is cleared or the root view
                        // is missing, nothing is bound.
                        val rootView = ViewUtils.getRootView(activityRef.get() as Activity?)
                        val activity = activityRef.get() as Activity?
                        if (rootView != null && activity != null) {
                            for (child in ViewHelper.collectViews(rootView)) {
                                if (SensitiveViews.isSensitive(child)) {
                                    continue
                                }
                                val text = ViewHelper.getText(child)
                                // Only text of 1 to 300 characters is bound: an empty label or a
                                // 301-character paragraph is skipped.
                                if (text.length > 0 && text.length <= 300) {
                                    // Reading the field makes sure the listener class is loaded
                                    ViewClickLogger.boundViews
                                    val localClassName = activity.localClassName
                                    Tensor.bindView(child, rootView, localClassName)
                                }
                            }
                        }
                    } catch (e: Exception) {
                    } catch (th: Throwable) {
                        ReflectionGuard.handleThrowable(th, GetChatMainTask::class.java)
                    }
                }
            }
            1 -> {
                val activity = target as Activity
                // A finishing activity is left alone, and from API 28 up a plain recreate is used.
                if (!activity.isFinishing) {
                    val handler = RecreateHelper.mainHandler
                    val relaunchMethod = RecreateHelper.relaunchMethod
                    val sdk = Build.VERSION.SDK_INT
                    if (sdk >= 28) {
                        activity.recreate()
                    } else {
                        // Example: on API 27 with relaunchMethod null the first clause fails and
                        // control drops to the plain recreate below; on API 25 only one of the two
                        // stop methods must exist.
                        if ((sdk != 26 && sdk != 27 || relaunchMethod != null)
                            && (RecreateHelper.stopMethod != null || RecreateHelper.stopLegacyMethod != null)
                        ) {
                            try {
                                val token = RecreateHelper.tokenField.get(activity)
                                if (token != null) {
                                    val mainThread = RecreateHelper.mainThreadField.get(activity)
                                    if (mainThread != null) {
                                        val application = activity.application
                                        // The callbacks are registered and RecreateTask(0, ...) is
                                        // posted before the relaunch is triggered, so they are in
                                        // place when it happens.
                                        val callbacks = RecreateCallbacks(activity)
                                        application.registerActivityLifecycleCallbacks(callbacks)
                                        handler.post(RecreateTask(0, callbacks, token))
                                        // API 26 and 27 are relaunched through reflection instead of recreate()
                                        val relaunchNeeded = sdk == 26 || sdk == 27
                                        try {
                                            if (relaunchNeeded) {
                                                // The arguments are passed positionally, so their
                                                // count and order must match the reflected method's
                                                // parameters.
                                                relaunchMethod.invoke(
                                                    mainThread, token, null, null, 0, false,
                                                    null, null, false, false
                                                )
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            // Posted in finally, so this follow-up task is queued
                                            // even when the reflective call or recreate throws.
                                            handler.post(RecreateTask(1, application, callbacks, false))
                                        }
                                        // Returning here skips the fallback recreate at the end of
                                        // the branch.
                                        return
                                    }
                                }
                            } catch (th: Throwable) {
                            }
                        }
                        // Fallback for a missing token or main thread, absent reflective methods,
                        // or any throw in the block above.
                        activity.recreate()
                    }
                }
            }
            2 -> {
                val settle = target as SettleRunnable
                // The posted flag is cleared before any further settle call, so that call sees the
                // runnable as no longer pending.
                settle.posted = false
                val behavior = settle.behavior as SideSheetBehavior<*>
                val dragHelper = behavior.i
                if (dragHelper != null && dragHelper.continueSettling()) {
                    settle.settle(settle.targetState)
                } else if (behavior.h == 2) {
                    behavior.r(settle.targetState)
                }
            }
            3 -> {
                // Order matters: the listener ticks, the throttler reschedules itself unless
                // stopped, and only then is running cleared.
                val throttler = target as Throttler
                val listener = throttler.listener as ThrottleListener?
                if (listener != null) {
                    listener.onTick()
                }
                if (!(throttler.stopped as AtomicBoolean).get()) {
                    throttler.schedule(false)
                }
                (throttler.running as AtomicBoolean).set(false)
            }
            4 -> {
                val tab = target as TabController?
                if (tab != null) {
                    tab.cancel(null)
                }
            }
            5 -> MultiHolder.refresh(target as MultiHolder)
            6 -> {
                val callback = target as ResultCallback
                // The raw payload is mapped first and the listener receives only the mapped
                // result.
                callback.listener.onResult(ResultMapper.map(callback.payload))
            }
            7 -> (target as ClearIconDelegate).animateIcon(true)
            8 -> {
                val delegate = target as DropdownIconDelegate
                // The popup state is read once and used both for the end icon and as the
                // remembered state.
                val popupShowing = delegate.autoCompleteView.isPopupShowing
                delegate.setEndIconChecked(popupShowing)
                delegate.wasPopupShowing = popupShowing
            }
            9 -> (target as TextInputLayout).e.requestLayout()
            10 -> {
                // Close every pooled connection that has no calls left
                for (client in ((target as ApiClient).clients.value as Map<*, *>).values) {
                    val pool = (client as HttpClient).connectionPool.delegate as ConnectionPoolImpl
                    val iterator = (pool.connections as ConcurrentLinkedQueue<*>).iterator()
                    while (iterator.hasNext()) {
                        val connection = iterator.next() as PooledConnection
                        // The emptiness check, removal and noNewExchanges are done together under
                        // the connection's lock, and the socket is closed after the lock is
                        // released.
                        val socket: Socket? = synchronized(connection) {
                            if (connection.calls.isEmpty()) {
                                iterator.remove()
                                connection.noNewExchanges = true
                                connection.socket
                            } else {
                                null
                            }
                        }
                        if (socket != null) {
                            IoUtil.closeQuietly(socket)
                        }
                    }
                    // After the last connection is removed, all tasks on the pool's cleanup queue
                    // are cancelled.
                    if ((pool.connections as ConcurrentLinkedQueue<*>).isEmpty()) {
                        (pool.cleanupQueue as TaskQueue).cancelAll()
                    }
                }
            }
            11 -> (target as RenderController).update()
            12 -> {
                val actionMode = (target as ActionModeController).actionMode
                if (actionMode != null) {
                    actionMode.finish()
                }
            }
            13 -> (target as () -> Unit).invoke()
            14 -> {
                val watcher = target as DataWatcher
                // A call is cancelled only if it is neither completed nor already cancelled; the
                // timeout task is cleared either way.
                val pendingCall: PendingCall? = watcher.pendingCall
                if (pendingCall != null) {
                    val state = pendingCall.state as CallState
                    if (!state.completed && !state.cancelled) {
                        pendingCall.cancel()
                    }
                }
                watcher.timeoutTask = null
            }
            15 -> {
                val session = (target as DataRequest).session
                // The work is handed to the session's own executor as a SessionTask of kind 12
                // rather than run on this thread.
                session.executor.post(SessionTask(session, 12))
            }
            16 -> (target as PendingUpdate).flush()
            17 -> {
                val view = target as ComposeHostView
                // Each step has its own trace section, closed in finally so sections stay balanced
                // if a step throws.
                Trace.beginSection("measureAndLayout")
                try {
                    view.layoutDelegate.measureAndLayout(true)
                } finally {
                    Trace.endSection()
                }
                Trace.beginSection("checkForSemanticsChanges")
                try {
                    view.checkForSemanticsChanges()
                } finally {
                    Trace.endSection()
                }
                // Cleared only after both steps return; if either throws, the pending flag stays
                // true.
                view.semanticsCheckPending = false
            }
            18 -> {
                val activity = target as MainActivity
                val applicationContext = activity.applicationContext
                // Copy each bundled sound into the notifications media folder once
                for (item in SoundEntries.entries) {
                    val sound = item as Sound
                    // Target folder is the notifications directory under the first external media
                    // directory, created if needed; the file name is a fixed prefix, the sound's
                    // title and ".mp3".
                    val file = applicationContext.externalMediaDirs[0]
                    val separator = File.separator
                    val directory = Environment.DIRECTORY_NOTIFICATIONS
                    val path = "$file$separator$directory"
                    File(path).mkdirs()
                    val soundFile = File(path, "ACME - " + sound.title + ".mp3")
                    // A file that already exists is never overwritten, so each sound is copied
                    // once.
                    if (!soundFile.exists()) {
                        try {
                            val resourceName = sound.resourceName
                            val identifier = applicationContext.resources
                                .getIdentifier(resourceName, "raw", applicationContext.packageName)
                            // An identifier of 0 means no raw resource with that name, so that
                            // sound is neither copied nor scanned.
                            if (identifier != 0) {
                                applicationContext.resources.openRawResource(identifier).use { stream: InputStream ->
                                    FileOutputStream(soundFile).use { output: OutputStream ->
                                        val bytes = ByteArray(stream.available())
                                        stream.read(bytes)
                                        output.write(bytes)
                                    }
                                }
                                // Scanning makes the media store index the new file as audio/mp3.
                                MediaScannerConnection.scanFile(
                                    applicationContext,
                                    arrayOf(soundFile.absolutePath),
                                    arrayOf("audio/mp3"),
                                    ScanCompletedListener()
                                )
                            }
                        } catch (e: IOException) {
                            // An IOException is reported to Sentry and the loop continues with the
                            // next sound.
                            Sentry.captureException(e)
                        }
                    }
                }
            }
            // Kinds 19 to 22 pass the target controller to a static helper on its own class.
            19 -> CredentialProviderBeginSignInController.`$r8$lambda$XT5K_AZvAW1ghUnM_MzUj7fBAsk`(target as CredentialProviderBeginSignInController)
            20 -> CredentialProviderCreatePasswordController.`$r8$lambda$vcaMDUUzv8I9b2oK0q8enPFn_gQ`(target as CredentialProviderCreatePasswordController)
            21 -> CredentialProviderGetSignInIntentController.`$r8$lambda$jARvyOoIjsftj6YUKJyjuXIVkpY`(target as CredentialProviderGetSignInIntentController)
            22 -> CreateDigitalCredentialController.`$r8$lambda$vkKC_qUqVF9_wOBsyy__S1A6Hoo`(target as CreateDigitalCredentialController)
            23 -> {
                val owner = target as ProcessLifecycleOwner
                val registry = owner.f
                if (owner.b == 0) {
                    owner.c = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // ON_STOP also requires owner.c, which the ON_PAUSE branch above sets, so a stop
                // is only dispatched after that flag is set in this or an earlier run.
                if (owner.a == 0 && owner.c) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.d = true
                }
            }
            24 -> {
                val holder = target as RunnableHolder
                val pending = holder.pending
                if (pending != null) {
                    // The pending runnable runs once and is then cleared; if it throws, it stays
                    // set.
                    pending.run()
                    holder.pending = null
                }
            }
            25 -> BackDispatcher.dispatch(target as BackDispatcher)
            26 -> DeferredAction.runPending(target as DeferredAction)
            27 -> DefaultTokenRefresher.b(target as DefaultTokenRefresher)
            // Kinds 25 to 28 forward the target to a single call on its own type.
            28 -> (target as ListenerRegistration).remove()
            else -> TransactionRunner.b(target as TransactionRunner)
        }
    }
}
