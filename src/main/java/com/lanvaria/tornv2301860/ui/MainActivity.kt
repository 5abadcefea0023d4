/*
 * Entry activity that checks Play age signals before routing the launch. On success, the launch
 * intent and the age result go to MainActivityRouter, which may call back into
 * openAgeVerification. On failure, the intent is forwarded to GeneralActivity through
 * handleIntent, and later intents that arrive while the activity is on top take the same path.
 */
package com.lanvaria.tornv2301860.ui

import android.content.Intent
import android.os.Bundle
import android.app.ComponentCaller
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.main.MainActivityRouter
import app.verification.AgeVerification
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.AppLogger
import java.util.regex.Pattern

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleScope.launch(Dispatchers.IO) {
        }

        Thread {
        }.start()

        val launchIntent = intent

        val ageSignalsManager = AgeSignalsManagerFactory.create(applicationContext)

        // A failed check still handles the intent, so launch never depends on Play; a result goes
        // through the router, which may open the age verification screen instead.
        ageSignalsManager.checkAgeSignals(AgeSignalsRequest.builder().build())
            .addOnSuccessListener { MainActivityRouter(this, launchIntent).invoke(AgeVerification(it.userStatus(), it.ageLower())) }
            .addOnFailureListener { handleIntent(launchIntent) }
    }

    /**
     * Starts the age verification screen with the given mode and finishes this activity, so back
     * navigation does not return here.
     */
    fun openAgeVerification(mode: String) {
        startActivity(
            Intent(
                this,
                AgeVerificationActivity::class.java,
            ).putExtra("age_verification_mode", mode),
        )
        finish()
    }

    override fun onNewIntent(intent: Intent, caller: ComponentCaller) {
        super.onNewIntent(intent, caller)
        handleIntent(intent)
    }

    fun handleIntent(intent: Intent) {
        try {
            Firebase.dynamicLinks
                .getDynamicLink(intent)
                .addOnSuccessListener { }
                .addOnFailureListener { }
        } catch (e: Exception) {
            AppLogger.info()
        }
        // Forwards the given intent, with its extras and data, to GeneralActivity and closes this
        // activity.
        intent.setClass(this, GeneralActivity::class.java)
        startActivity(intent)
        finish()
        // finish() does not end this method, so the check below still runs. An https link on one
        // of the two listed hosts whose data contains "sid=passwordReset" also opens that page in
        // TemporaryBrowserActivity with a close button, unless the user is already logged in.
        val dataString = intent.dataString
        val dataUri = intent.data
        val dataHost = dataUri?.host
        if (dataString != null && dataUri != null && dataUri.scheme == "https" && (dataHost == "game.example" || dataHost == "www.game.example") && dataString.contains("sid=passwordReset")) {
            val userRepository = UserRepository(applicationContext)
            if (userRepository.isLoggedIn) {
                return
            }
            startActivity(
                Intent(this, TemporaryBrowserActivity::class.java)
                    .putExtra(TemporaryBrowserActivity.URL_KEY, dataString)
                    .putExtra(TemporaryBrowserActivity.BTN_NAME, "close"),
            )
            return
        }
    }
    companion object {
        /**
         * Removes every character other than ASCII letters, digits, underscore and hyphen, then
         * keeps the first 40 characters. For example, "user.name@1" becomes "username1".
         */
        fun sanitizeKey(key: String): String {
            val illegalChars = Pattern.compile("[^a-zA-Z0-9_-]")
            val sanitized = illegalChars.matcher(key).replaceAll("")
            return sanitized.take(40)
        }
    }
}
