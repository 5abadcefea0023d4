/*
 * Receives incoming link intents, records the link's attribution parameters as an analytics event,
 * and forwards the same intent to MainActivity. Both onCreate and onNewIntent route into
 * handleIntent. Password-reset links from a logged-out user also open TemporaryBrowserActivity,
 * and the activity then finishes itself.
 */
package com.lanvaria.tornv2301860.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository

class DeepLinkForwardingActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "DeepLinkForwarding"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        try {
            Firebase.dynamicLinks.getDynamicLink(intent)
                .addOnSuccessListener { pendingDynamicLink ->
                    Log.d(TAG, "handleIntent: null")

                    val deepLink = pendingDynamicLink?.link
                    // Calling toString on a null value gives the text "null", so any missing
                    // parameter, or a missing link, shows up as null in the payload.
                    val referrer = deepLink?.getQueryParameter("referrer").toString()
                    val campaign = deepLink?.getQueryParameter("campaign").toString()
                    val adset = deepLink?.getQueryParameter("adset").toString()
                    val ad = deepLink?.getQueryParameter("ad").toString()

                    // The event name itself carries the link's attribution parameters
                    val payload = "${referrer}_${campaign}_${adset}_${ad}"
                    // For example, referrer=x, campaign=y, adset=z and ad=w produce the event name
                    // x_y_z_w.
                    FirebaseAnalytics.getInstance(applicationContext).logEvent(payload, Bundle())
                }
                .addOnFailureListener(this) { e ->
                    Log.w(
                        TAG,
                        "getDynamicLink:onFailure",
                        e
                    )
                }
        } catch (e: Exception) {
            Log.w(TAG, "Firebase.dynamicLinks", e)
        }

        // Link resolution runs asynchronously, so this forwarding happens without waiting for the
        // listeners. The original intent keeps its data and extras and is only retargeted.
        startActivity(intent.setClass(this, MainActivity::class.java))

        if (intent.dataString != null) {
            if (intent.dataString!!.contains("sid=passwordReset")) {
                // Password Reset Flow
                val userRepo = UserRepository(applicationContext)
                // The reset page opens on top of MainActivity only when no user is logged in.
                if (!userRepo.isLoggedIn) {
                    startActivity(
                        Intent(
                            this,
                            TemporaryBrowserActivity::class.java
                        ).putExtra(TemporaryBrowserActivity.URL_KEY, intent.dataString).putExtra(TemporaryBrowserActivity.BTN_NAME, "close")
                    )
                }
            }
        }

        // The activity closes after every intent it handles.
        finish()
    }
}
