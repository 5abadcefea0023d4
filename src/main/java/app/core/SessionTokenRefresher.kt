/*
 * Produces the URL of the server's Auth page, carrying an access token and a redirect, and
 * refreshes credentials first when no access token is stored. All work in fetchAuthPage runs under
 * one companion mutex, so a second caller waits until the first has stored new tokens and cleared
 * the access token. A missing refresh token or an error response ends in a logout broadcast and an
 * empty string. sendAppRunInfo turns the callback-based HttpSender.enqueue into a suspending call
 * that posts the appRun step with the stored tokens and a map of notification channels.
 */
package app.core

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import callbacks.ContinuationCallback
import com.google.gson.Gson
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import io.sentry.Sentry
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.jalvovia.client.HttpSender
import okhttp3.FormBody
import org.json.JSONObject
import utils.UrlUtils
import utils.encodeUrl

class SessionTokenRefresher(val context: Context) {

    val api = TornUrls(context)

    companion object {
        // Shared by all instances, so only one refresh or auth-URL build runs at a time.
        @JvmField
        val mutex: Mutex = Mutex()
    }

    suspend fun fetchAuthPage(redirectUrl: String) : String {
        mutex.withLock {
            // Without a refresh token, the caller is logged out by broadcast with a toast and gets
            // an empty string.
            if (UserRepository(context).refreshToken.isEmpty()) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("intent_action_notification_logout")
                    .putExtra("toast", "Your session has expired."))
                return ""
            }
            var accessToken = UserRepository(context).accessToken
            if (accessToken.isEmpty()) {
                // A null response returns an empty string without a logout broadcast. A non-null
                // result that is not a JSONObject throws a ClassCastException.
                val response = sendAppRunInfo() as JSONObject? ?: return ""
                if (UserRepository(context).refreshToken.isEmpty() || response.optBoolean("error", false)) {
                    LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(Intent("intent_action_notification_logout")
                            .putExtra("toast", "Your session has expired."))
                    return ""
                }
                val user = UserRepository(context)
                // getString throws JSONException when a key is missing; withLock still releases
                // the mutex on the way out.
                user.api = response.getString("apiKey")
                user.refreshToken = response.getString("refresh_token")
                user.accessToken = response.getString("access_token")
                user.apiToken = response.getString("api_token")
                SettingsRepository(context).updateSettingsOnStart(response)
                // Read back from the repository rather than taken from the response.
                accessToken = UserRepository(context).accessToken
            }
            // The stored access token is cleared before it is passed to the auth page
            UserRepository(context).accessToken = ""
            val url = api.baseUrl + "page.php"
            val body = hashMapOf("sid" to "Auth",
                "access_token" to accessToken,
                "redirectUrl" to encodeUrl(try {
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                     URLDecoder.decode(redirectUrl, StandardCharsets.UTF_8.toString())
                 } else {
                     URLDecoder.decode(redirectUrl)
                 }
            } catch (e: UnsupportedEncodingException) {
                Sentry.captureException(e)
                // The exception is reported to Sentry and rethrown unchecked, wrapping its cause
                // rather than the exception itself.
                throw RuntimeException(e.cause)
            }))
            return UrlUtils.buildUrl(url, body)
        }
    }

    /**
     * Suspends until the appRun request completes. ContinuationCallback resumes the coroutine with
     * whatever result it produces, which fetchAuthPage expects to be a JSONObject or null.
     */
    private suspend fun sendAppRunInfo() : Any? {
        return suspendCancellableCoroutine { continuation ->
            val callback = ContinuationCallback(continuation)
            val params = FormBody.Builder()
            params.add("step", "appRun")
            params.add("api_token", UserRepository(context).apiToken)
            params.add("refresh_token", UserRepository(context).refreshToken)
            params.add("app_version", "2.3.29")
            val manager = context.getSystemService(NotificationManager::class.java)
            // Channel names mapped to channel ids, from the system on API 26+ and from the app's own list below
            val gson = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channels = HashMap<String, String>()
                for (user in manager.notificationChannels) {
                    // Names are lowercased with the default locale, so two channels whose names
                    // differ only in case keep just the later id. The list used below API 26 keeps
                    // names as given.
                    channels[user.name.toString().lowercase(Locale.getDefault())] = user.id
                }
                Gson().toJson(channels)
            } else {
                val channels = HashMap<String, String>()
                // Throws a ClassCastException if the stored data is not a ChannelData.
                for (user in (ChannelStore.from(context).data as ChannelData).channels) {
                    channels[user.name] = user.id
                }
                Gson().toJson(channels)
            }
            params.add("channels", gson)
            HttpSender(context).enqueue(TornUrls(context).getMobilePageUrl(), params.build(), callback)
        }
    }

}
