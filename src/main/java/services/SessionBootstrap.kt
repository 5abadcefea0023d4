package services

import android.content.Context
import app.core.PushNotifier
import com.google.firebase.messaging.FirebaseMessaging
import com.lanvaria.tornv2301860.services.SendBirdService
import logging.AppLoggerHolder

/**
 * The work that follows a passed 2FA check: the push token is sent to the server and the chat
 * connection is brought up.
 */
class SessionBootstrap(val context: Context) {
    fun start() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                AppLoggerHolder.logger.error(task.exception)
                return@addOnCompleteListener
            }
            PushNotifier(context).sendDeviceToken(task.result)
        }
        SendBirdService(context).init()
    }
}
