/*
 * Launches the app through AppHost and checks which screen the start reaches for each device
 * state. The states are: nobody logged in, an account the fake age-signals manager doesn't pass,
 * no network, a logged-in user, an incoming link, an access token that is renewed or refused, and
 * a widget click. shown collects every text in the window in lower case, so asserts match whatever
 * case the screen uses. The link test runs without GameServer; it sets game.server itself and
 * clears it afterwards.
 */
package com.lanvaria.tornv2301860.ui

import android.content.Intent
import android.net.Uri
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.fragments.BrowserTabFragment
import com.lanvaria.tornv2301860.start.AppHost
import com.lanvaria.tornv2301860.widgets.receivers.EventsWidgetBroadcastReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.GameServer
import java.net.HttpURLConnection
import java.net.URL

/** The start: launcher → main screen, on the route the device's state calls for. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun shown(activity: GeneralActivity) = AppHost.texts(activity.window.decorView).map { it.lowercase() }
    /**
     * Reads the URL last loaded by the WebView of the one BrowserTabFragment; single throws if
     * there isn't exactly one.
     */
    private fun firstTabUrl(activity: GeneralActivity) =
        shadowOf(activity.supportFragmentManager.fragments.filterIsInstance<BrowserTabFragment>().single().webView).lastLoadedUrl

    /** The stand-in's player, logged in before, whose access token has run out. */
    private fun loggedInWithoutAccessToken(refreshToken: String = "refresh-token-2001") = UserRepository(app).apply {
        id = 2001
        apiToken = "api-token-2001"
        this.refreshToken = refreshToken
    }

    /** The device's account is a verified adult (the age-signals stand-in's data), so the start goes on. */
    @Test
    fun nobodyLoggedInGetsTheAuthScreen() {
        GameServer.start()
        val front = AppHost.launch() as GeneralActivity
        assertTrue(shown(front).contains("create new character"))
    }

    @Test
    fun anUnverifiedOrUnderageAccountGetsTheAgeScreen() {
        GameServer.start()
        // The cast shows that the factory hands back FakeAgeSignalsManager, so the next result can
        // be set before each launch.
        val ageSignals = AgeSignalsManagerFactory.create(app) as FakeAgeSignalsManager
        // Each status and lower age bound maps to a message. UNKNOWN, or approval pending at 13,
        // reads as unverified; approval denied or supervised at 13 reads as blocked.
        for ((status, ageLower, message) in listOf(
            Triple(AgeSignalsVerificationStatus.UNKNOWN, null, R.string.age_verification_unverified),
            Triple(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING, 13, R.string.age_verification_unverified),
            Triple(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED, 13, R.string.age_verification_blocked),
            Triple(AgeSignalsVerificationStatus.SUPERVISED, 13, R.string.age_verification_blocked),
        )) {
            ageSignals.setNextAgeSignalsResult(AgeSignalsResult.builder().setUserStatus(status).setAgeLower(ageLower).build())
            // Every launch must end on AgeVerificationActivity; the cast fails if the start goes
            // on to the app.
            val front = AppHost.launch() as AgeVerificationActivity
            assertTrue(AppHost.texts(front.window.decorView).contains(app.getString(message)))
        }
        AppHost.closeAll()
    }

    @Test
    fun offlineShowsTheNoticeAndRetryLeavesItOnceOnline() {
        GameServer.start()
        val front = AppHost.launch(online = false) as GeneralActivity
        assertTrue(shown(front).contains("no internet connection"))
        AppHost.click(front.window.decorView, "Retry")
        // Still offline, so Retry leaves the notice in place.
        assertTrue(shown(front).contains("no internet connection"))

        AppHost.setOnline(true)
        AppHost.click(front.window.decorView, "Retry")
        assertFalse(shown(front).contains("no internet connection"))
        assertTrue(shown(front).contains("create new character"))
    }

    @Test
    fun aLoggedInUserGetsTheAppScreen() {
        GameServer.start()
        UserRepository(app).apply {
            id = 4242
            refreshToken = "refresh-1"
            accessToken = "access-1"
        }
        val front = AppHost.launch() as GeneralActivity
        // Exactly one browser tab and no auth screen text.
        assertEquals(1, front.supportFragmentManager.fragments.filterIsInstance<BrowserTabFragment>().size)
        assertFalse(shown(front).contains("create new character"))
    }

    @Test
    fun aLinkOnTheGamesOtherHostOpensItsPageOnTheLiveServer() {
        // The property is cleared in finally, so a failed assert doesn't leave the next test on
        // this host.
        System.setProperty("game.server", "https://www.game.example/")
        try {
            UserRepository(app).apply {
                id = 4242
                refreshToken = "refresh-1"
                accessToken = "access-1"
            }
            val front = AppHost.launch("https://game.example/profiles.php?XID=7") as GeneralActivity
            // The link on the bare host reaches the first tab as its redirectUrl query parameter,
            // rewritten to the www host. Uri.decode undoes its URL encoding before comparing.
            assertEquals("https://www.game.example/profiles.php?XID=7", Uri.decode(Uri.parse(firstTabUrl(front)).getQueryParameter("redirectUrl")))
        } finally {
            System.clearProperty("game.server")
        }
    }

    @Test
    fun aMissingAccessTokenIsRenewedAndStored() {
        GameServer.start()
        loggedInWithoutAccessToken()
        val front = AppHost.launch() as GeneralActivity
        // The renewed token is the one GameServer now holds for the account; it must be both
        // stored and sent in the first tab's URL.
        val renewed = GameServer.account("player@example.org")["accessToken"].asString
        assertEquals(renewed, UserRepository(app).accessToken)
        assertTrue(firstTabUrl(front).contains("access_token=$renewed"))
    }

    @Test
    fun aRefusedRenewalLogsOutWithTheSessionNotice() {
        GameServer.start()
        loggedInWithoutAccessToken("refresh-token-unknown")
        val front = AppHost.launch() as GeneralActivity
        // A refused renewal shows the session toast and falls back to the auth screen.
        assertEquals("Your session has expired.", ShadowToast.getTextOfLatestToast())
        assertTrue(shown(front).contains("create new character"))
    }

    @Test
    fun theEventsWidgetsOpenAppButtonOpensTheEventsPageThroughTheAutoLogin() {
        val base = GameServer.start()
        loggedInWithoutAccessToken()
        // The open-app action starts MainActivity. That started intent is taken off the shadow
        // application to build the launcher, which is then followed to GeneralActivity.
        EventsWidgetBroadcastReceiver().onReceive(app, Intent("torn_widget_events_open_app_click_action"))
        AppHost.setOnline(true)
        val launcher = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Redirects aren't followed, so the Location header of the auto-login URL can be read: it
        // must point at events.php on the base URL start returned.
        val login = URL(firstTabUrl(AppHost.follow(launcher) as GeneralActivity)).openConnection() as HttpURLConnection
        login.instanceFollowRedirects = false
        assertEquals("${base}events.php", login.getHeaderField("Location"))
    }
}
