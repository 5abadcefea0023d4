/*
 * Checks how ServerService builds URLs from the game.server system property and ServerRepository.
 * The chosen dev server path counts only for a user id in the admin list. The live backend and the
 * API and image hosts come from the base server. setUp points the property at the loopback
 * address. tearDown puts back the value read when the instance was built.
 */
package com.lanvaria.tornv2301860.services

import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import org.junit.Assert.assertEquals
import app.core.TornUrls
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Read at construction, before setUp changes it; if it was null, tearDown clears the property
     * instead of setting it.
     */
    private val setting = System.getProperty("game.server")

    @Before
    fun setUp() {
        System.setProperty("game.server", "http://127.0.0.1:8123/")
        ServerRepository(app).setChosenServer("127.0.0.1:8123/dev1")
    }

    @After
    fun tearDown() {
        if (setting == null) System.clearProperty("game.server") else System.setProperty("game.server", setting)
    }

    @Test
    fun chosenDevServerIsUsedOnlyForAdmins() {
        UserRepository(app).id = 2002
        ServerRepository(app).setAdminUserIds("[2001]")
        // User 2002 isn't in the admin list [2001], so the chosen dev1 path is ignored and the
        // base server is used.
        assertEquals("http://127.0.0.1:8123/", ServerService(app).serverUrl)

        UserRepository(app).id = 2001
        assertEquals("http://127.0.0.1:8123/dev1/", ServerService(app).serverUrl)
        assertEquals("http://127.0.0.1:8123/dev1/" + TornUrls.MOBILE_PAGE, ServerService(app).getBackendUrl())
        // The live backend URL ignores the chosen dev path, even for an admin.
        assertEquals("http://127.0.0.1:8123/" + TornUrls.MOBILE_PAGE, ServerService(app).getLiveBackendUrl())
    }

    @Test
    fun otherHostsSitBesideWwwOrUnderTheLocalServer() {
        assertEquals("http://127.0.0.1:8123/api/user/", ServerService(app).getUserApiUrl())
        System.setProperty("game.server", "https://www.game.example/")
        assertEquals("https://api.game.example/user/", ServerService(app).getUserApiUrl())
        assertEquals(true, ServerService(app).isImagesUrl("https://profileimages.game.example/a.png"))
    }
}
