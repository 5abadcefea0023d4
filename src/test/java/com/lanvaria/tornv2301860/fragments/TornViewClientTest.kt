/*
 * Tests the web client of the single browser tab fragment, feeding it page loads, finish
 * callbacks, link clicks and context menu picks as a WebView would. PageWebView keeps javascript:
 * evaluations from replacing the loaded URL, so later checks still see the page. server, app,
 * activity and idle are inherited from AppScreenTestBase. The checks cover the history database,
 * tab names, stored tab configuration, started intents and the clipboard.
 */
package com.lanvaria.tornv2301860.fragments

import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebView
import com.lanvaria.tornv2301860.database.AppDatabase
import com.lanvaria.tornv2301860.db.shared.repository.BrowserRepository
import com.lanvaria.tornv2301860.ui.screens.AppScreenTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** Drives the tab's web client the way the WebView calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TornViewClientTest.PageWebView::class])
class TornViewClientTest : AppScreenTestBase() {
    /**
     * A getter, so each use reads the current tab list; single fails if the activity shows
     * anything other than exactly one tab.
     */
    private val fragment get() = tabFragments().single()
    private val client get() = shadowOf(fragment.webView).webViewClient

    /** Like a WebView, a javascript: URL runs in the shown page and leaves its url and title. */
    @Implements(WebView::class)
    class PageWebView : ShadowWebView() {
        @Implementation
        override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
            // Only non-javascript URLs reach the base shadow, so lastLoadedUrl stays on the page
            // after the client runs script in it.
            if (!url.startsWith("javascript:")) super.loadUrl(url, additionalHttpHeaders)
        }
    }

    /** The page the WebView shows, with the title it reports. */
    private fun showPage(url: String, title: String) {
        fragment.webView.loadUrl(url)
        // Writes the given title into the shadow's originalUrl field through reflection.
        ReflectionHelpers.setField(shadowOf(fragment.webView), "originalUrl", title)
    }

    @Test
    fun aLoginFormOnAPageLogsTheUserInAgain() {
        val page = "${server}gym.php"
        // The cookie isLoggedIn=0 together with the script answer "false" below is the case the
        // test expects to end in a reload of page.php carrying sid=Auth.
        CookieManager.getInstance().setCookie(page, "isLoggedIn=0")
        fragment.webView.loadUrl(page)
        client.onPageFinished(fragment.webView, page)
        shadowOf(fragment.webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        idle()
        val url = shadowOf(fragment.webView).lastLoadedUrl
        // The loaded URL is the assertion message, so a failure shows where the client navigated
        // instead.
        assertTrue(url, url.startsWith("${server}page.php?") && url.contains("sid=Auth"))
    }

    @Test
    fun aFinishedPageIsWrittenToTheHistoryAndNamesAndSavesTheTab() {
        val page = "${server}gym.php"
        showPage(page, "Gym | TORN")
        client.onPageFinished(fragment.webView, page)
        val last = AppDatabase.getAppDatabase(app).browserHistoryDao().getAll().last()
        assertEquals(page, last.url)
        // For a page titled "Gym | TORN", the test expects "Gym" in the history entry, as the tab
        // name, and a tab configuration entry with the relative URL "gym.php".
        assertEquals("Gym", last.title)
        assertEquals("Gym", activity.tabList[0].name)
        assertTrue(BrowserRepository(app).browserSettings.tornTabsConfiguration.contains("\"url\":\"gym.php\""))
    }

    @Test
    fun linksOutsideTheGameGoToAnotherApp() {
        // A return of true means the client handled the link itself, here by starting an
        // ACTION_VIEW intent, and the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(fragment.webView, "https://example.org/a"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/a", intent.dataString)
    }

    @Test
    fun copyLinkFromTheContextMenuPutsItOnTheClipboard() {
        shadowOf(fragment.webView).setHitTestResult(
            org.robolectric.shadows.ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE, "${server}some-page.php")
        )
        val menu = org.robolectric.fakes.RoboMenu(activity)
        // RoboMenu does not implement ContextMenu, so a dynamic proxy forwards every ContextMenu
        // call to it; calls with no arguments receive an empty array.
        fragment.onCreateContextMenu(android.view.ContextMenu::class.java.cast(java.lang.reflect.Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(android.view.ContextMenu::class.java)) { _, m, a -> m.invoke(menu, *(a ?: arrayOf())) })!!,
            fragment.webView, null)
        // Selects the menu item by the fragment's BROWSER_LINK_COPY id, the id the fragment gave
        // the copy action when it built the menu.
        fragment.onContextItemSelected(menu.findItem(BrowserTabFragment.BROWSER_LINK_COPY))
        val clipboard = activity.getSystemService(android.content.ClipboardManager::class.java)!!
        assertEquals("${server}some-page.php", clipboard.primaryClip!!.getItemAt(0).text)
    }
}
