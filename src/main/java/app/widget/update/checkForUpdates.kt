/*
 * Runs one widget refresh for the job service. It returns early unless the user is logged in with
 * 2fa, prepares an update only when some widget is flagged active, and then preloads and
 * broadcasts. Other failures go to Crashlytics instead of propagating.
 */
package app.widget.update

import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.widgets.updater.WidgetUpdateJobService
import java.util.concurrent.CancellationException

suspend fun checkForUpdates(userRepository: UserRepository,service:WidgetUpdateJobService) {
    try {
        if (!userRepository.isLoggedInWith2fa){
            return
        }
            val context = service.applicationContext
            val sp = context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE)
            // Only stored Boolean true values count, so flags saved as other types never mark a
            // widget active.
            val anyWidgetActive = sp.all.values.any { it == true }

            if (anyWidgetActive) {
                WidgetUpdateJobService.prepareUpdate(service)

            }
            WidgetUpdateJobService.preloadAndBroadcast(service)
        } catch (e: Exception) {
        // Rethrowing lets coroutine cancellation propagate instead of being recorded as a crash.
        if (e is CancellationException) {
            throw e
        }
        Firebase.crashlytics.recordException(e)
    }
}
