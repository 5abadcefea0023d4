package com.lanvaria.tornv2301860.ui.screens

import android.app.Application
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.ViewModelStore
import android.view.ViewGroup
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.start.AppHost
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.server.GameServer

/**
 * Starts the app from its launcher for the stand-in server's admin account (player@example.org),
 * logged in as a finished login leaves it (or nobody, where [loggedIn] is false), and gives the app
 * screen's own view models.
 */
abstract class StandInAppScreenTestBase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var activity: GeneralActivity
    protected open val loggedIn = true

    @Before
    fun startApp() {
        GameServer.start()
        synchronized(GameServer::class.java) { GameServer.received.clear() }
        if (loggedIn) UserRepository(app).apply {
            id = 2001
            email = "player@example.org"
            apiToken = "api-token-2001"
            refreshToken = "refresh-token-2001"
            accessToken = GameServer.account("player@example.org")["accessToken"].asString
        }
        beforeLaunch()
        activity = AppHost.launch() as GeneralActivity
    }

    protected open fun beforeLaunch() {}

    @After
    fun stopApp() {
        AppHost.closeAll()
    }

    protected fun idle(ms: Long = 500) = AppHost.step(ms)

    /** Runs the main looper until the stand-in has received [step] (its requests run on other threads). */
    protected fun awaitStep(step: String) =
        awaitUntil("$step received") { synchronized(GameServer::class.java) { GameServer.received.contains(step) } }

    /** Runs the main looper until [done] holds (answers of the stand-in arrive on other threads). */
    protected fun awaitUntil(what: String, done: () -> Boolean) {
        if (!AppHost.awaitMain(done)) throw AssertionError("not $what; the stand-in received ${GameServer.received}")
    }

    /** A view model the app screen made (it lives in the navigation entry's store). */
    protected inline fun <reified T> screenModel(): T {
        val store = activity.viewModelStore
        val nav = store.keys().mapNotNull { store[it] }.first { it.javaClass.name == "androidx.navigation.NavControllerViewModel" }
        val stores = nav.javaClass.getDeclaredField("viewModelStores").apply { isAccessible = true }.get(nav) as Map<*, *>
        return stores.values.map { it as ViewModelStore }.flatMap { s -> s.keys().mapNotNull { s[it] } }.filterIsInstance<T>().single()
    }

    protected fun screen(): View = activity.window.decorView
    protected fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView
    protected fun texts(view: View) = AppHost.texts(view)

    /** Taps the innermost clickable element that shows [label] as text or description. */
    protected fun tap(view: View, label: String) {
        AppHost.click(view, label)
        idle(1000)
    }
}
