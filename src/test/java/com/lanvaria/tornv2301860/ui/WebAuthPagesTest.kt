/*
 * Robolectric tests of the web pages around sign-in: the create-account page, the password-reset
 * deep link and the stored token timestamp. Before each test, setUp starts GameServer and keeps
 * its base URL. After each test, AppHost.closeAll closes what AppHost launched. The first test
 * launches the app, waits for startup and for an empty task on the app executor, and checks the
 * install referrer saved in settings. It then builds CreateAccountActivity and reads the URL its
 * WebView loaded. The second test feeds a link to DeepLinkForwardingActivity, then builds
 * TemporaryBrowserActivity from the intent it started.
 */
package com.lanvaria.tornv2301860.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.TornApplication
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.start.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.GameServer

@RunWith(RobolectricTestRunner::class)
class WebAuthPagesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Paths are appended straight after it, as in "${base}register/", so the URL GameServer.start
     * returns has to end with a slash.
     */
    private lateinit var base: String

    @Before
    fun setUp() {
        base = GameServer.start()
    }

    @After
    fun closeApp() {
        AppHost.closeAll()
    }

    @Test
    fun aFirstStartStoresTheInstallReferrerAndCreateAccountSendsItWithTheToken() {
        AppHost.launch()
        AppHost.awaitStartup()
        (app as TornApplication).executor.submit {}.get()
        // The referrer of the install-referrer stand-in's data.
        val referrer = "utm_source=google-play&utm_medium=organic"
        // The empty executor task awaited just above lets work queued earlier on that executor run
        // before the setting is read.
        assertEquals(referrer, SettingsRepository(app).settings.installReferrerData)

        UserRepository(app).token = "device-token"
        // The token is set before the activity is built because the page URL carries it; setup()
        // runs the lifecycle through resume, so the WebView has loaded by the time lastLoadedUrl
        // is read.
        val activity = Robolectric.buildActivity(CreateAccountActivity::class.java).setup().get()

        val url = shadowOf(activity.findViewById<WebView>(R.id.create_account_webview)).lastLoadedUrl
        assertTrue(url, url.startsWith("${base}register/"))
        assertEquals("device-token", Uri.parse(url).getQueryParameter("deviceToken"))
        // The referrer goes into the query parameter "t" unchanged, so it matches the stored
        // settings value exactly.
        assertEquals(referrer, Uri.parse(url).getQueryParameter("t"))
        activity.findViewById<android.widget.Button>(R.id.go_to_login)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun passwordResetLinkOpensTheResetPageWhenLoggedOut() {
        val link = "${base}page.php?sid=passwordReset&code=abc"
        val forwarder = Robolectric.buildActivity(
            DeepLinkForwardingActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))
        ).setup().get()

        // The forwarder starts MainActivity with the link, then the reset page; nextStartedActivity gives the latest first.
        val started = shadowOf(forwarder)
        val reset = started.nextStartedActivity
        assertEquals(TemporaryBrowserActivity::class.java.name, reset.component?.className)
        // The reset page gets the link as the "URL_KEY" extra, while MainActivity gets it as the
        // intent data checked below.
        assertEquals(link, reset.getStringExtra("URL_KEY"))
        val main = started.nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals(link, main.dataString)
        assertTrue(forwarder.isFinishing)

        // The page is built from the very intent the forwarder started, so it reads the same
        // URL_KEY extra; it uses the create-account layout ids, and its button reads "close".
        val page = Robolectric.buildActivity(TemporaryBrowserActivity::class.java, reset).setup().get()
        assertEquals(link, shadowOf(page.findViewById<WebView>(R.id.create_account_webview)).lastLoadedUrl)
        assertEquals("close", page.findViewById<android.widget.Button>(R.id.go_to_login)!!.text.toString())
    }

    @Test
    fun tokenTimestampIsReadUnderTheNameItIsStoredUnder() {
        // The value is written through one repository instance and read through a fresh one's
        // read(), so both must use the same stored key.
        UserRepository(app).tokenGenerationTimestamp = 1_700_000_000L
        assertEquals(1_700_000_000L, UserRepository(app).read().tokenGenerationTimestamp)
    }
}
