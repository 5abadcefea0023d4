/*
 * Brings up Sendbird chat for a user who has passed 2FA. init configures the SDK, and its success
 * callback starts a connection. The connection uses the session token cached in UserRepository or,
 * if none is cached, one fetched through APIService. A connect error with code 400302 clears the
 * cached token and starts a fresh attempt, bounded by sendbirdConnCount. Once connected, the
 * Firebase Messaging token is registered with Sendbird, and unregisterPushToken is the matching
 * teardown, also gated on 2FA.
 */
package com.lanvaria.tornv2301860.services

import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.utils.RequestHandler
import com.sendbird.android.SendbirdChat
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.InitResultHandler
import com.sendbird.android.params.InitParams
import org.json.JSONObject

class SendBirdService(private val context: Context) {

    /**
     * This counts connection attempts, including retries. The shown code only ever increments it.
     */
    var sendbirdConnCount = 0

    fun init() {
        val userRepository = UserRepository(context)
        // Without a passed 2FA check, nothing is initialised and no connection is attempted.
        if (!userRepository.is2faPassed) return
        val initParams =
            InitParams("YOUR_SENDBIRD_APP_ID", context, true)
        initParams.isForeground = true
        SendbirdChat.init(initParams, object : InitResultHandler {
            override fun onMigrationStarted() {
                Log.i("Application", "Migration started: Sendbird server update detected.")
            }

            override fun onInitFailed(e: SendbirdException) {
                Log.e("Application", "Initialization failed: ${e.message}")
            }

            // A connection starts only after the SDK reports a successful init. A failed init is
            // only logged.
            override fun onInitSucceed() {
                Log.i("Application", "Sendbird initialization succeeded.")
                startConnectionToSendBird()
            }
        })
    }

    private fun startConnectionToSendBird() {
        // Attempts go ahead while the count is 0, 1, 2 or 3. For example, a fourth retry runs with
        // the count at 3 and raises it to 4, after which the next call stops here.
        if (sendbirdConnCount > 3) {
            Log.e("Application", "startConnectionToSendBird: Failed to connect to Sendbird after 3 attempts.")
            return
        }
        sendbirdConnCount++
        var token = UserRepository(context).sendbirdSessionToken
        // An empty cache triggers a network fetch, and the connection then continues inside that
        // callback instead of here.
        if (token.isEmpty()) {
            val apiService = APIService(context)
            apiService.getSendbirdSessionToken(object : RequestHandler.OnResponse {
                override fun onResponse(response: JSONObject?, responseCode: Int) {
                    // A missing body or any non-200 status ends the attempt with only a
                    // Crashlytics log and no retry.
                    if (response == null || responseCode != 200) {
                        Firebase.crashlytics.log("Failed to get Sendbird session token.")
                        return
                    }
                    // getString throws a JSONException if the body has no "token" field.
                    val tokenResp = response.getString("token")
                    Log.d("TAG", "onResponseSENDBIRD: session token received")
                    // Only a non-empty token is cached. An empty one is still passed to connect
                    // below.
                    if (tokenResp.isNotEmpty()) {
                        token = tokenResp
                        val userRepository = UserRepository(context)
                        userRepository.sendbirdSessionToken = token
                    }
                    connectToUserSendBird(token)
                }
            })
        } else {
            connectToUserSendBird(token)
        }
    }

    private fun connectToUserSendBird(sessionToken: String) {
        // The repository's user id serves as the Sendbird user id for the session.
        SendbirdChat.connect(UserRepository(context).id.toString(), sessionToken) { user, e ->
            if (e != null) {
                Log.e("Application", "connectToSendBird. Failed to connect to Sendbird: ${e.message}")
                // Clearing the cached token makes the next attempt fetch a new one from the API.
                // Every other error code ends the attempt after logging.
                if (e.code == 400302) {
                    Log.e("Application", "connectToSendBird. Invalid session token. Trying to disconnect and reconnect.")
                    UserRepository(context).sendbirdSessionToken = ""
                    startConnectionToSendBird()
                }
                return@connect
            }
            Log.d("Application", "connectToSendBird. User connected: ")
            // Обновляем токен пуш-уведомлений, если пользователь успешно подключился
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val firebaseToken = task.result
                    SendbirdChat.registerPushToken(firebaseToken) { status, e ->
                        if (e != null) {
                            Log.e("Application", "Failed to register push token: ${e.message}")
                        } else {
                            Log.d("Application", "Push token registered successfully: $status")
                        }
                    }
                } else {
                    Log.e("Application", "Failed to get Firebase token.")
                }
            }
        }
    }

    fun unregisterPushToken() {
        val userRepository = UserRepository(context)
        if (!userRepository.is2faPassed) return
        try {
            // The repository's token is passed as the push token to unregister. Errors from the
            // callback and any thrown SendbirdException are only logged.
            SendbirdChat.unregisterPushToken(UserRepository(context).token) { e: SendbirdException? ->
                if (e != null) {
                    Log.e("Application", "Failed to unregister Sendbird push token.")
                }
            }
        } catch (e: SendbirdException) {
            Log.e("Application", "Failed to unregister sendbird push token.")
        }
    }
}
