package com.lanvaria.tornv2301860.ui.screens

import android.app.AlertDialog
import android.content.ClipboardManager
import android.webkit.WebView
import com.lanvaria.tornv2301860.enums.ToolbarItems
import com.lanvaria.tornv2301860.fragments.TornViewClientTest
import com.lanvaria.tornv2301860.start.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import stubs.server.GameServer

/** Pages and links of the app screen's tabs on the stand-in server, which listens on a port. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TornViewClientTest.PageWebView::class])
class AppScreenLinksTest : StandInAppScreenTestBase() {
    private fun webView(): WebView = activity.browserViewModel!!.currentWebView.value!!

    @Test
    fun openInDefaultBrowserOpensTheTabsPageOnTheServer() {
        val page = GameServer.start() + "gym.php"
        val tab = webView()
        tab.loadUrl(page)
        ReflectionHelpers.setField(shadowOf(tab), "originalUrl", "Gym | TORN")
        shadowOf(tab).webViewClient.onPageFinished(tab, page)

        activity.browserViewModel!!.toolbarItems.value.single { it.type == ToolbarItems.SETTINGS }.onClick()
        idle(1000)
        tap(screen(), "Open in default browser")
        assertEquals(page, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun copyLinkInTheSecondTabCopiesTheLinkPressedThere() {
        val base = GameServer.start()
        activity.browserViewModel!!.addNewTab(base + "gym.php")
        // The pager makes the new tab's page as it is laid out; Compose lays its views out when it
        // draws, which the host never does, so the test lays them out as Compose's own tools do.
        repeat(5) {
            idle(16)
            AppHost.composeRoots(screen()).forEach { it.measureAndLayoutForTest() }
        }
        val second = webView()
        shadowOf(second).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, base + "item.php"))
        // The WebView's own long press needs its engine, absent here; it ends in showContextMenu.
        second.showContextMenu()
        idle(1000)

        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(menu).clickOnItem((0 until menu.listView.adapter.count).first { menu.listView.adapter.getItem(it).toString() == "Copy link" })
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals(base + "item.php", clipboard.primaryClip!!.getItemAt(0).text)
    }
}
