package com.lanvaria.tornv2301860.ui

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.fragments.TabFragment
import com.lanvaria.tornv2301860.start.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.GameServer

/** The view-based screens: sign-in on LoginActivity, then the tabbed AppActivity. */
@RunWith(RobolectricTestRunner::class)
class ViewBasedScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: String

    @Before
    fun startServer() {
        server = GameServer.start()
        synchronized(GameServer::class.java) { GameServer.received.clear() }
        AppHost.setOnline(true)
    }

    @After
    fun idleMain() {
        AppHost.closeAll()
    }

    /** Signs in with an account of the stand-in's data and returns the app screen it leads to. */
    private fun logIn(): AppActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email_edit_text)!!.setText("player@example.org")
        login.findViewById<EditText>(R.id.password_edit_text)!!.setText("correct horse")
        login.findViewById<View>(R.id.button_login)!!.performClick()
        assertTrue("no screen started", AppHost.awaitMain { shadowOf(app).peekNextStartedActivity() != null })
        assertTrue(login.isFinishing)
        return AppHost.follow(login) as AppActivity
    }

    @Test
    fun loginOpensTheAppScreenWithTheGameInItsFirstTab() {
        val screen = logIn()

        assertEquals(2001, UserRepository(app).id)
        val tab = screen.supportFragmentManager.fragments.filterIsInstance<TabFragment>().first()
        val loaded = shadowOf(tab.getWebView()).lastLoadedUrl
        assertTrue(loaded, loaded.startsWith("${server}page.php?") && loaded.contains("sid=Auth"))
        assertTrue(loaded, loaded.contains("access_token=${UserRepository(app).accessToken}"))
        assertTrue(loaded, loaded.contains("redirectUrl=index.php"))
    }

    @Test
    fun logoutFromTheSettingsDrawerEndsTheSessionAndReturnsToLogin() {
        val screen = logIn()

        screen.findViewById<View>(R.id.settings_logout_button)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(screen.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(UserRepository(app).isLoggedIn)
        assertTrue(AppHost.awaitMain { synchronized(GameServer::class.java) { GameServer.received.contains("removeDeviceToken") } })
    }
}
