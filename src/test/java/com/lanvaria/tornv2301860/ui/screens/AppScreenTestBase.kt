package com.lanvaria.tornv2301860.ui.screens

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.fragments.BrowserTabFragment
import com.lanvaria.tornv2301860.start.AppHost
import com.lanvaria.tornv2301860.ui.GeneralActivity
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts the main activity for a logged-in user on the stand-in server's address. */
abstract class AppScreenTestBase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val server = "http://127.0.0.1:9/"
    protected lateinit var controller: ActivityController<GeneralActivity>
    protected val activity: GeneralActivity get() = controller.get()

    @Before
    fun startApp() {
        System.setProperty("game.server", server)
        AppHost.setOnline(true)
        UserRepository(app).apply {
            id = 4242
            refreshToken = "refresh-1"
            accessToken = "access-1"
        }
        controller = Robolectric.buildActivity(GeneralActivity::class.java).setup()
        idle()
    }

    /**
     * Compose's main dispatcher is one per JVM: work it posted and the looper reset dropped would
     * stop it for the tests that follow, so the main looper runs it out first.
     */
    @After
    fun stopApp() {
        shadowOf(Looper.getMainLooper()).idle()
        System.clearProperty("game.server")
    }

    /**
     * Runs the main thread's work and a few frames. Compose lays its views out when it draws, which
     * the host never does, so each frame lays the activity's Compose roots out as Compose's own test
     * tools do.
     */
    protected fun idle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            AppHost.composeRoots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
        }
    }

    protected fun tabFragments(): List<BrowserTabFragment> =
        activity.supportFragmentManager.fragments.filterIsInstance<BrowserTabFragment>()

    protected fun lastLoaded(fragment: BrowserTabFragment): String? = shadowOf(fragment.webView).lastLoadedUrl

    /** The texts Compose shows under a view (the activity's content or a dialog's window). */
    protected fun texts(view: View): List<String> = AppHost.texts(view)
}
