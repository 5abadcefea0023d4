package com.lanvaria.tornv2301860.ui

import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.fragments.BrowserTabFragment
import com.lanvaria.tornv2301860.start.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.GameServer

/** The start: launcher → main screen, on the route the device's state calls for. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun shown(activity: GeneralActivity) = AppHost.texts(activity.window.decorView).map { it.lowercase() }

    @Test
    fun nobodyLoggedInGetsTheAuthScreen() {
        GameServer.start()
        val front = AppHost.launch() as GeneralActivity
        assertTrue(shown(front).contains("create new character"))
    }

    @Test
    fun offlineShowsTheNoticeAndRetryLeavesItOnceOnline() {
        GameServer.start()
        val front = AppHost.launch(online = false) as GeneralActivity
        assertTrue(shown(front).contains("no internet connection"))
        AppHost.click(front.window.decorView, "Retry")
        assertTrue(shown(front).contains("no internet connection"))

        AppHost.setOnline(true)
        AppHost.click(front.window.decorView, "Retry")
        assertFalse(shown(front).contains("no internet connection"))
        assertTrue(shown(front).contains("create new character"))
    }

    @Test
    fun aLoggedInUserGetsTheAppScreen() {
        GameServer.start()
        UserRepository(RuntimeEnvironment.getApplication()).apply {
            id = 4242
            refreshToken = "refresh-1"
            accessToken = "access-1"
        }
        val front = AppHost.launch() as GeneralActivity
        assertEquals(1, front.supportFragmentManager.fragments.filterIsInstance<BrowserTabFragment>().size)
        assertFalse(shown(front).contains("create new character"))
    }
}
