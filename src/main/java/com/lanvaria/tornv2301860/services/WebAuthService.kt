/*
 * Builds the URL that signs the user into the web view automatically, using tokens held in
 * UserRepository. getLoginUrl needs a stored refresh token. If the access token is missing, it
 * suspends on getUserData, stores the four returned credentials and updates settings, then adds
 * the access token and redirect to the auto-auth URL. Any missing or failed step broadcasts a
 * local logout intent and returns an empty string. A new repository is made on every call, so all
 * shared state sits in their storage.
 */
package com.lanvaria.tornv2301860.services

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.utils.BrowserUtils
import com.lanvaria.tornv2301860.utils.RequestHandler
import com.lanvaria.tornv2301860.utils.Utils
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class WebAuthService(val context: Context) {
    /**
     * Supplies the home URL used as the default redirect and the auto-auth base URL.
     */
    private val serverService: ServerService = ServerService(context)

    // A pending first-login token is consumed once; otherwise the given token is registered.
    private fun getAuthToken(token: String = UUID.randomUUID().toString()): String {
        val firstLoginToken = UserRepository(context).firstLoginToken
        if (firstLoginToken.isNotEmpty()) {
            UserRepository(context).firstLoginToken = ""
            return firstLoginToken
        }
        // The default argument makes a new random UUID on each call, so omitting the token
        // registers a fresh one.
        FirebaseService(context).setNewAuthToken(token)
        return token
    }

    /**
     * An empty result means the session was ended and a logout broadcast was sent, so callers must
     * check for it before loading the URL.
     */
    suspend fun getLoginUrl(redirectUrl: String = BrowserUtils.encodeUrl(serverService.homeUrl)): String {
        if (UserRepository(context).refreshToken.isEmpty()) {
            logoutProcess()
            return ""
        } else {
            var accessToken = UserRepository(context).accessToken
            if (accessToken.isEmpty()) {
                val data: JSONObject? = getUserData()
                // The refresh token is read again after the request. A 401 reaches here as an
                // object with error true, and a null result also forces logout.
                if (
                    UserRepository(context).refreshToken.isEmpty() ||
                    data == null ||
                    data.optBoolean("error") ||
                    !data.has("apiKey") ||
                    !data.has("refresh_token") ||
                    !data.has("access_token") ||
                    !data.has("api_token")
                ) {
                    logoutProcess()
                    return ""
                } else {
                    // getString throws if any of the four keys is absent, so the response must
                    // carry all of them.
                    UserRepository(context).apply {
                        api = data.getString("apiKey")
                        refreshToken = data.getString("refresh_token")
                        this.accessToken = data.getString("access_token")
                        apiToken = data.getString("api_token")
                    }
                    SettingsRepository(context).updateSettingsOnStart(data)
                    // Re-read from the repository so the URL uses the value that was just stored.
                    accessToken = UserRepository(context).accessToken
                }
            }
            return Utils.prepareRequestDataString(serverService.getAutoAuthUrl(), hashMapOf(
                SID to AUTH,
                ACCESS_TOKEN to accessToken,
                REDIRECT to BrowserUtils.validateEncoding(redirectUrl)
            ))
        }
    }

    private fun logoutProcess() {
        // Sent only within this app's process; the toast extra carries the message text.
        val intent = Intent("intent_action_notification_logout")
        intent.putExtra("toast", "Your session has expired.")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Wraps the APIService callback as a suspend call. A 401 resumes with an error object, and any
     * other code passes the result through unchanged, even null.
     */
    suspend fun getUserData(): JSONObject? = suspendCancellableCoroutine { continuation ->
        APIService(context).appRun(object : RequestHandler.OnResponse {
            override fun onResponse(result: JSONObject?, code: Int) {
                Log.d(TAG, "getToken: $code")
                if (code == 401) {
                    continuation.resume(JSONObject().apply { put("error", true) })
                } else {
                    continuation.resume(result)
                }
            }
        })
    }

    companion object {
        private const val TAG = "WebAuthService"
        private const val SID = "sid"
        private const val AUTH = "Auth"
        private const val ACCESS_TOKEN = "access_token"
        private const val EMAIL = "email"
        private const val REDIRECT = "redirectUrl"
        private const val AUTH_TOKEN = "authToken"
        /**
         * Evaluates to "sid=Auth", the same pair getLoginUrl puts in the query.
         */
        public const val AUTH_PARAM = "$SID=$AUTH"
    }
}
