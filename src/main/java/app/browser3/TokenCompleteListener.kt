/*
 * Handles completion of Firebase Messaging tasks, with kind choosing the action. Kind 0 stores a
 * successful token in UserRepository. Kind 1 requests the token again once its task has finished
 * and chains a kind-2 listener. Every other kind sends a successful token through PushNotifier. On
 * kinds 0 and 2, failed tasks are logged and dropped.
 */
package app.browser3

import app.core.PushNotifier
import app.support.ContextHolder
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import logging.AppLoggerHolder

class TokenCompleteListener(val owner: ContextHolder, val kind : Int) :
    OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        when(kind){
            0 -> {
                if (!task.isSuccessful) {
                    AppLoggerHolder.logger.error(task.exception)
                    return
                }

                val token = task.result
                AppLoggerHolder.logger.info()

                val userRepository = UserRepository(owner.context)
                userRepository.token = token
            }
            1 -> {
                // isComplete is also true for failed or cancelled tasks, so the new token request
                // goes out whatever the outcome.
                if(task.isComplete){
                    FirebaseMessaging.getInstance().token.addOnCompleteListener(TokenCompleteListener(owner, 2))
                }
            }
            else -> {
                if (!task.isSuccessful) {
                    AppLoggerHolder.logger.error(task.exception)
                    return
                }

                val token = task.result
                AppLoggerHolder.logger.info()
                val pushNotifier = PushNotifier(owner.context)
                pushNotifier.sendDeviceToken(token)
            }
        }

    }
}
