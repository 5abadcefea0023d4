/*
 * Process-wide entry point that keeps one shared lifecycle state handler and at most one
 * AuthClient per app id. getOrCreate builds clients through the factory carried in the params.
 * unregisterAppLifecycle detaches the handler and can force the app state to background.
 */
package auth2

import android.app.Application
import android.content.Context
import app.common.JsonPropertyAdder
import java.util.concurrent.ConcurrentHashMap

object AuthSdk {
    const val sdkVersion = "1.0.15"
    internal val stateHandler = ChannelUpdateParams()
    internal val instances = ConcurrentHashMap<String, AuthClient>()

    fun unregisterAppLifecycle(context: Context, clearForegroundState: Boolean) {
        try {
            (context.applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(stateHandler)
        } catch (e: Exception) {
        }
        if (clearForegroundState) {
            val backgroundTimer = stateHandler.backgroundTimer
            // The timer is cancelled under its own lock before the state is set to BACKGROUND.
            synchronized(backgroundTimer) {
                backgroundTimer.cancel(false)
            }
            stateHandler.appState.set(AppState.BACKGROUND)
        }
    }

    fun getOrCreate(params: AuthInitParams): AuthClient {
        // Locking the map makes lookup and creation one step, so two threads with the same app id
        // cannot both build a client. A later call with the same app id returns the existing
        // client and ignores its other params.
        return synchronized(instances) {
            instances.getOrPut(params.appId) {
                params.provider.createClient(params, stateHandler).also {
                    it.cacheFactory = JsonPropertyAdder(params, 4)
                }
            }
        }
    }
}
