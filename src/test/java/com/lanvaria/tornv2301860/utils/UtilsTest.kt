/*
 * Checks which addresses Utils.isUrlForTornBrowser keeps in the app's browser. Each test sets the
 * game.server system property that the check compares against, and tearDown clears it so it cannot
 * carry into other tests.
 */
package com.lanvaria.tornv2301860.utils

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @After
    fun tearDown() {
        System.clearProperty("game.server")
    }

    @Test
    fun pagesOfTheGameSiteAndItsSubdomainsStayInTheAppBrowser() {
        System.setProperty("game.server", "https://www.game.example/")
        // Matching goes by host: the bare domain and subdomains of the configured www host pass,
        // as does a URL with user info and an explicit port 443.
        assertTrue(Utils.isUrlForTornBrowser("https://game.example/gym.php"))
        assertTrue(Utils.isUrlForTornBrowser("https://forum.game.example/x"))
        assertTrue(Utils.isUrlForTornBrowser("https://player@www.game.example:443/gym.php"))
        // A host that only starts with the domain, or a domain that appears only in the query,
        // must not pass.
        assertFalse(Utils.isUrlForTornBrowser("https://game.example.other.org/"))
        assertFalse(Utils.isUrlForTornBrowser("https://example.org/?u=game.example"))
    }

    @Test
    fun theStandInServerCountsAsTheGameSite() {
        System.setProperty("game.server", "http://127.0.0.1:9/")
        assertTrue(Utils.isUrlForTornBrowser("http://127.0.0.1:9/index.php"))
        // For an address host the port counts: 10 differs from the configured 9, so the URL is
        // refused.
        assertFalse(Utils.isUrlForTornBrowser("http://127.0.0.1:10/index.php"))
    }
}
