/*
 * Runs MainActivity startup work as a suspend function; it takes a coroutine scope but does not
 * use it. It first asks ReflectionGuard about MetricsTracker. Only when that check fails does it
 * enable and timestamp the shared record, then track or flush it, and any thrown error is reported
 * to ReflectionGuard. It then activates the app and marks ExecutorHolder initialized. Next it
 * queues an ApplicationInitRunnable on the shared executor and requests the Firebase Messaging
 * token, whose completion goes to TokenCallback.
 */
package app.main

import android.app.Application
import app.activation.AppActivator
import app.browser3.TokenCompleteListener
import app.core.ExecutorHolder
import app.core.MetricsTracker
import app.guard.ReflectionGuard
import app.startup.ApplicationInitRunnable
import app.token.TokenCallback
import app.work.CallbackAdapter
import com.google.firebase.messaging.FirebaseMessaging
import com.lanvaria.tornv2301860.ui.MainActivity
import kotlinx.coroutines.CoroutineScope

class ServiceInitializer(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        ReflectionGuard.isAllowed(MetricsTracker::class.java).let { allowed ->
            if (!allowed) {
                runCatching {
                    val record = MetricsTracker.record
                    record.enabled = true
                    record.timestamp = System.currentTimeMillis()
                    // started is read at this moment: once it is set, the record is tracked;
                    // before that, flush is called instead.
                    if (MetricsTracker.started.get()) MetricsTracker.track(record)
                    else MetricsTracker.flush()
                }.onFailure { e ->
                    ReflectionGuard.report(
                        e,
                        MetricsTracker::class.java,
                    )
                }
            }
        }

        AppActivator.activate(
            ExecutorHolder.application as Application,
            ExecutorHolder.appId,
        )
        ExecutorHolder.initialized = true

        val callback = CallbackAdapter(activity, 16)
        val appId = ExecutorHolder.appId
        val applicationContext = activity.applicationContext
        ExecutorHolder.executor.execute(
            ApplicationInitRunnable(applicationContext, appId, callback, 0)
        )

        val tokenCallback = TokenCallback(activity.applicationContext, 3)

        // Get FCM token
        FirebaseMessaging.getInstance().token.addOnCompleteListener(
            TokenCompleteListener(
                tokenCallback,
                0,
            )
        )
    }
}
