/*
 * Signs in anonymously to Firebase, then reads the server copy of this device's document in the
 * "auth" collection, keyed by the Android ID, suspending until each task finishes. The snapshot
 * goes to a callback built around this session, which exposes the shared firestore handle and the
 * userId string. The companion issues a fresh random token, passes it to a sign-in callback and
 * stores it as the first-login token.
 */
package app.core

import android.content.Context
import android.provider.Settings
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import app.widget2.AppSupportUtils
import app.diagnostics.DiagnosticsCallback
import app.work.CallbackAdapter
import app.tasks.SignInCallback
import app.callbacks.AuthDocumentCallback
import app.log.AppLoggerHolder
import java.util.Locale
import java.util.UUID

class AuthSession(val context: Context) {
    val firestore = Firebase.firestore
    val androidId = Settings.Secure.getString(context.contentResolver, "android_id")
    val userId: String = UserRepository(context).id.toString()

    suspend fun loadAuthDocument() {
        AppSupportUtils.awaitTask(Firebase.auth.signInAnonymously())
        // Source.SERVER skips the local cache, so without a connection this read fails rather than
        // returning cached data.
        val task = firestore.collection("auth").document(androidId)
            .get(Source.SERVER)
            .addOnSuccessListener(CallbackAdapter(AuthDocumentCallback(this, 21), 13))
            .addOnFailureListener(DiagnosticsCallback(25))
        AppSupportUtils.awaitTask(task)
    }

    /**
     * update() only changes an existing settings document. Keys are lowercased with Locale.ROOT so
     * that "Theme" and "THEME" both write the field "theme", whatever the device locale.
     */
    fun updateSetting(key: String, value: String) {
        firestore.collection("settings")
            .document(userId)
            .update(mapOf(key.lowercase(Locale.ROOT) to value))
    }

    companion object {
        fun refreshAuthToken2(session: AuthSession) {
            val token = UUID.randomUUID().toString()
            AppLoggerHolder.logger.debug()
            AppLoggerHolder.logger.info()
            val signInCallback = SignInCallback(7, session, token)
            Firebase.auth.signInAnonymously()
                .addOnSuccessListener(CallbackAdapter(signInCallback, 11))
            // The token is saved as soon as sign-in has been started, before it succeeds.
            UserRepository(session.context).firstLoginToken = token
        }
    }
}
