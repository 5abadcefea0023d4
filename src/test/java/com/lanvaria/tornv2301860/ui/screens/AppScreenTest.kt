/*
 * Tests of the main app screen on AppScreenTestBase: the first tab's auto-login, adding and
 * closing tabs, the back button, redirects, and notification events. They also cover recreation, a
 * new intent, the URL manager, and opening the default browser. Most tests act through the
 * activity's browserViewModel or generalViewModel. Each then calls idle so the queued work runs,
 * and reads lastLoaded from the tab fragments. URLs are built on the server prefix from the base
 * class.
 */
package com.lanvaria.tornv2301860.ui.screens

import android.content.Intent
import com.lanvaria.tornv2301860.data.NotificationObject
import com.lanvaria.tornv2301860.data.RedirectObject
import com.lanvaria.tornv2301860.database.AppDatabase
import com.lanvaria.tornv2301860.database.entity.BrowserHistory
import com.lanvaria.tornv2301860.enums.ToolbarItems
import com.lanvaria.tornv2301860.model.GeneralActivityEvents
import com.lanvaria.tornv2301860.ui.GeneralActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppScreenTest : AppScreenTestBase() {

    @Test
    fun theFirstTabOpensTheGameThroughTheAutoLoginUrl() {
        // With one tab open, single() picks its fragment; the URL it loaded is the auto-login
        // page.
        val url = lastLoaded(tabFragments().single())!!
        assertTrue(url, url.startsWith("${server}page.php?"))
        assertTrue(url, url.contains("sid=Auth") && url.contains("access_token=access-1"))
    }

    @Test
    fun tabsAreAddedSelectedAndClosed() {
        val model = activity.browserViewModel!!
        model.addNewTab("${server}gym.php")
        idle()
        assertEquals(2, activity.tabList.size)
        // The new tab is appended and selected, so the zero-based index moves from 0 to 1.
        assertEquals(1, model.selectedTabIndex.value)
        // The fragment is matched by the tab's intID, not by its position in the list.
        val second = tabFragments().single { it.tabData.intID == activity.tabList[1].intID }
        assertEquals("${server}gym.php", lastLoaded(second))
        assertTrue(model.toolbarItems.value.single { it.type == ToolbarItems.CLOSE_TAB }.isVisible)

        model.removeSelectedTab()
        idle()
        // Closing the tab blanks its WebView with about:blank; the selection returns to index 0,
        // and the close item is hidden while one tab remains.
        assertEquals("about:blank", lastLoaded(second))
        assertEquals(1, activity.tabList.size)
        assertEquals(0, model.selectedTabIndex.value)
        assertFalse(model.toolbarItems.value.single { it.type == ToolbarItems.CLOSE_TAB }.isVisible)
    }

    @Test
    fun theBackButtonFollowsTheWebViewAndGoesBack() {
        val model = activity.browserViewModel!!
        val fragment = tabFragments().single()
        shadowOf(fragment.webView).setCanGoBack(true)
        // Setting canGoBack alone changes nothing; updateButtonsAvailability has to run for the
        // BACK item to become enabled.
        fragment.updateButtonsAvailability(fragment.webView)
        val back = model.toolbarItems.value.single { it.type == ToolbarItems.BACK }
        assertTrue(back.isEnabled)
        back.onClick()
        assertEquals(1, shadowOf(fragment.webView).goBackInvocations)
    }

    @Test
    fun aRedirectLoadsItsDestinationInTheCurrentTab() {
        val redirect = RedirectObject(beforeRedirect = "${server}index.php", destination = "${server}events.php")
        activity.generalViewModel.sendEvent(GeneralActivityEvents.REDIRECT, redirect)
        idle()
        assertEquals("${server}events.php", lastLoaded(tabFragments().single()))
        // Handling the redirect also marks the redirect object as redirected.
        assertTrue(redirect.redirected)
    }

    @Test
    fun aNotificationEventFindsItsOwnExtrasWhenItArrives() {
        val model = activity.generalViewModel
        var seen: String? = null
        // With the Unconfined dispatcher, the collector starts at once on this thread and is
        // subscribed before sendEvent. It reads the extras when the event arrives, so they must be
        // set by then.
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch {
            model.generalEvents.collect { if (it == GeneralActivityEvents.NOTIFICATION) seen = model.generalNotificationExtras.value.event }
        }
        model.sendEvent(GeneralActivityEvents.NOTIFICATION, NotificationObject(event = "message"))
        // collect never finishes by itself, so the watcher is cancelled after the event.
        watcher.cancel()
        assertEquals("message", seen)
    }

    @Test
    fun aSheetOpensAfterTheScreenIsRecreated() {
        controller.recreate()
        idle()
        val model = activity.browserViewModel!!
        model.showDonatorBottomSheetFragment()
        // Repeated idles give the recreated screen time to show the sheet.
        repeat(10) { idle() }
        assertTrue(model.bottomModalSheetState.isVisible)
    }

    @Test
    fun aPageHandedOverToTheOpenAppLoadsInTheCurrentTab() {
        // A new intent with the "message" event loads the messages page in the existing tab
        // instead of adding one.
        controller.newIntent(Intent(app, GeneralActivity::class.java).putExtra("event", "message"))
        idle()
        assertEquals("${server}messages.php", lastLoaded(tabFragments().single()))
    }

    @Test
    fun theUrlManagerSuggestsHistoryWithoutLoginPagesAndOpensANewTab() {
        // Two history rows: only the one without sid=Auth should be suggested.
        AppDatabase.getAppDatabase(app).browserHistoryDao().apply {
            insert(BrowserHistory(1, "Gym", "${server}gym.php"))
            insert(BrowserHistory(2, "Login", "${server}page.php?sid=Auth&x=1"))
        }
        val model = activity.browserViewModel!!
        model.showUrlManager()
        idle()
        val shown = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(shown.toString(), shown.contains("gym.php"))
        assertFalse(shown.toString(), shown.any { it.contains("sid=Auth") })

        model.openNewTab("${server}some-page.php")
        idle()
        assertEquals(2, activity.tabList.size)
        // Opening a page from the URL manager adds a tab and closes the manager.
        assertFalse(model.showUrlManager.value)
    }

    @Test
    fun aLinkOpensInTheDefaultBrowser() {
        // The link is handed to another app as an ACTION_VIEW intent carrying the URL as its data.
        activity.browserViewModel!!.openInDefaultBrowser("https://example.org/a")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/a", intent.dataString)
    }
}
