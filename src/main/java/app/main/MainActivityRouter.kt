/*
 * Routes MainActivity after an age check and after a deep link arrives. MainActivityRouter takes
 * an AgeVerification result and either passes the stored intent to activity.handleIntent or opens
 * the age verification screen in "unverified" or "blocked" mode. DeeplinkHandler takes optional
 * dynamic link data and falls back to the intent's data URI. It logs an analytics event built from
 * the link's query parameters. For a password reset link on the listed hosts with no logged-in
 * user, it opens TemporaryBrowserActivity and finishes the activity.
 */
package app.main

import android.content.Intent
import android.os.Bundle
import logging.AppLoggerHolder
import app.verification.AgeVerification
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.ui.MainActivity
import com.lanvaria.tornv2301860.ui.TemporaryBrowserActivity

class MainActivityRouter(
    private val activity: MainActivity,
    private val intent: Intent,
) : (AgeVerification) -> Unit {

    /**
     * The branches are tested in order, so a status of 2, 3 or 4 decides the screen whatever the
     * age is. The age test is reached only for some other non-null status.
     */
    override fun invoke(result: AgeVerification) {
        val ageStatus = result.status
        val age = result.age

        AppLoggerHolder.logger.logArgs()

        // Status 4 and 2 lead to the unverified screen, 3 to the blocked screen
        when {
            // A null status skips the age test, so the intent is handled even when age is under
            // 18.
            ageStatus == null -> {
                AppLoggerHolder.logger.log()
                activity.handleIntent(intent)
            }
            ageStatus == 4 -> {
                AppLoggerHolder.logger.log()
                activity.openAgeVerification("unverified")
            }
            ageStatus == 3 -> {
                AppLoggerHolder.logger.log()
                activity.openAgeVerification("blocked")
            }
            ageStatus == 2 -> {
                AppLoggerHolder.logger.log()
                activity.openAgeVerification("unverified")
            }
            // A null age makes this test false and falls through to handling the intent; for
            // example, status 1 with age 17 opens "blocked", while status 1 with age 18 handles
            // the intent.
            age?.let { it < 18 } == true -> {
                AppLoggerHolder.logger.log()
                activity.openAgeVerification("blocked")
            }
            else -> {
                AppLoggerHolder.logger.log()
                activity.handleIntent(intent)
            }
        }
    }
}

// ── Deep link handler ─────────────────────────────────────────────────────────

class DeeplinkHandler(
    private val intent: Intent,
    private val activity: MainActivity,
) : (PendingDynamicLinkData?) -> Unit {
    override fun invoke(data: PendingDynamicLinkData?) {
        // The dynamic link wins; the intent's own data URI is used only when data or its link is
        // null.
        val deepLink = data?.link ?: intent.data
        deepLink?.let { uri ->
            val referrer = MainActivity.sanitizeKey(
                uri.getQueryParameters("referrer").firstOrNull() ?: ""
            )
            val campaign = MainActivity.sanitizeKey(
                uri.getQueryParameters("campaign").firstOrNull() ?: ""
            )
            val adSet = MainActivity.sanitizeKey(
                uri.getQueryParameters("adset").firstOrNull() ?: ""
            )
            val ad = MainActivity.sanitizeKey(
                uri.getQueryParameters("ad").firstOrNull() ?: ""
            )

            // Only the first value of each parameter is used, and a missing one becomes an empty
            // string before sanitizing; the event is skipped when the joined name is exactly three
            // underscores.
            val eventName = "${referrer}_${campaign}_${adSet}_$ad"
            if (eventName != "___") {
                FirebaseAnalytics.getInstance(activity.applicationContext)
                    .logEvent(eventName, Bundle())
            }
        }

        // With no link, appLink is empty and linkHost is null, so the reset check below fails.
        val appLink = deepLink?.toString() ?: ""
        val linkHost = deepLink?.host
        // The match is case-sensitive, and the scheme and host must also match exactly.
        if (appLink.contains("sid=passwordReset", false) &&
            deepLink?.scheme == "https" &&
            (linkHost == "game.example" || linkHost == "www.game.example")
        ) {
            val repo = UserRepository(activity.applicationContext)
            // A logged-in user gets no redirect, and the activity keeps running.
            if (!repo.isLoggedIn) {
                activity.startActivity(
                    Intent(activity, TemporaryBrowserActivity::class.java)
                        .putExtra(TemporaryBrowserActivity.URL_KEY, appLink)
                        .putExtra(TemporaryBrowserActivity.BTN_NAME, "close")
                )
                // Finishing right after startActivity leaves the browser in place of MainActivity.
                activity.finish()
            }
        }
    }
}
