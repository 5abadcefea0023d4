/*
 * Signs in through LoginActivity against GameServer and checks the tabbed AppActivity that
 * follows. The checks cover the first tab's auth URL, logout, settings switches reaching the
 * backend, the purchase redirect, offline tabs, notification rows, the URL manager, the admin
 * sheet after recreation, log sharing and tab colours. Before each test the server is started, its
 * request log cleared and the device set online. AppHost.closeAll runs after each test. Tests that
 * change the account's online setting on the server put the old value back at the end.
 */
package com.lanvaria.tornv2301860.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.core.graphics.ColorUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.switchmaterial.SwitchMaterial
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.fragments.AdminBottomSheetFragment
import com.lanvaria.tornv2301860.fragments.TabFragment
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.start.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import java.io.File

/** The view-based screens: sign-in on LoginActivity, then the tabbed AppActivity. */
@RunWith(RobolectricTestRunner::class)
class ViewBasedScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: String

    @Before
    fun startServer() {
        server = GameServer.start()
        // received is read and cleared under the GameServer class lock throughout this file, so a
        // clear doesn't overlap a request being logged.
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
        // The first tab goes through the auth page, with the stored access token and index.php as
        // the target.
        assertTrue(loaded, loaded.startsWith("${server}page.php?") && loaded.contains("sid=Auth"))
        assertTrue(loaded, loaded.contains("access_token=${UserRepository(app).accessToken}"))
        assertTrue(loaded, loaded.contains("redirectUrl=index.php"))
    }

    @Test
    fun logoutFromTheSettingsDrawerEndsTheSessionAndReturnsToLogin() {
        val screen = logIn()

        screen.findViewById<View>(R.id.settings_logout_button)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // button1 is the dialog's positive button, which confirms the logout.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(screen.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(UserRepository(app).isLoggedIn)
        // The device token removal reaches the server off the main thread, so the test polls the
        // request log for it.
        assertTrue(AppHost.awaitMain { synchronized(GameServer::class.java) { GameServer.received.contains("removeDeviceToken") } })
    }

    private fun tabs(screen: AppActivity) = screen.supportFragmentManager.fragments.filterIsInstance<TabFragment>()

    /**
     * The account's settings object as GameServer holds it; a change made through it stays for
     * later tests unless it is put back.
     */
    private fun settings() = GameServer.account("player@example.org")!!["settings"].asJsonObject

    @Test
    fun openingTheAppScreenRunsNoSwitchAndSendsNoSetting() {
        val before = settings()["online"].asString
        val screen = logIn()

        // Vibrate is stored on: the switch shows it, without the dialog that answers turning it on.
        assertTrue(screen.findViewById<SwitchMaterial>(R.id.app_settings_vibrate_on_active)!!.isChecked)
        // No dialog was shown while the screen opened, although the vibrate switch is on.
        assertNull(ShadowDialog.getLatestDialog())
        // The first setting the backend gets is the one a person changes.
        screen.findViewById<View>(R.id.app_settings_notify_while_online)!!.performClick()
        assertTrue(AppHost.awaitMain { synchronized(GameServer::class.java) { GameServer.received.contains("updateConfig") } })
        // Exactly one updateConfig: opening the screen sent none, and the tap sent one.
        assertEquals(1, synchronized(GameServer::class.java) { GameServer.received.count { it == "updateConfig" } })
        settings().addProperty("online", before)
    }

    @Test
    fun aPurchaseRedirectRunsInThePrimaryTabWhileAnotherIsInFront() {
        val screen = logIn()
        // The bug report opens a second tab in front, so the primary tab is not the visible one
        // when the broadcast arrives.
        screen.findViewById<View>(R.id.app_settings_info_report_bug)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // What BillingService sends once a purchase is paid.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            Intent("intent_action_redirect_after_donator_product_purchase").putExtra("script", "donated()"))
        shadowOf(Looper.getMainLooper()).idle()
        // Destructuring takes the primary tab first and the other second; the script must run only
        // in the primary.
        val (primary, other) = tabs(screen).map { shadowOf(it.getWebView()) }
        assertEquals("donated()", primary.lastEvaluatedJavascript)
        assertNull(other.lastEvaluatedJavascript)
        // The done URL is loaded only after the evaluate callback is called, which the test does
        // by hand.
        primary.lastEvaluatedJavascriptCallback.onReceiveValue(null)
        assertEquals(ServerService(app).donatorDoneUrl, primary.lastLoadedUrl)
    }

    @Test
    fun aTabOpenedOfflineKeepsTheOfflinePage() {
        val screen = logIn()
        // Offline only after sign-in, so only the tab opened below sees no network.
        AppHost.setOnline(false)
        screen.findViewById<View>(R.id.app_settings_info_report_bug)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val offline = shadowOf(tabs(screen).last().getWebView())
        // The offline page is loaded as data with a base URL, never through loadUrl.
        assertNotNull(offline.lastLoadDataWithBaseURL)
        assertNull(offline.lastLoadedUrl)
    }

    @Test
    fun notifyWhileOnlineKeepsWhatThePersonChoseOverTheNextLogin() {
        val before = settings()["online"].asString
        val switch = logIn().findViewById<SwitchMaterial>(R.id.app_settings_notify_while_online)!!
        // Whatever state the switch shows, the test flips it and expects the flipped state after a
        // fresh login, read back from the server.
        val chosen = !switch.isChecked
        switch.performClick()
        assertTrue(AppHost.awaitMain { settings()["online"].asString != before })

        // A second logIn builds a new AppActivity, whose switch must show the value kept on the
        // server.
        assertEquals(chosen, logIn().findViewById<SwitchMaterial>(R.id.app_settings_notify_while_online)!!.isChecked)
        settings().addProperty("online", before)
    }

    @Test
    fun aNotificationRowShowsItsNameAndAllThreeButtons() {
        val screen = logIn()
        screen.findViewById<View>(R.id.browser_toolbar_notification_settings_button)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val row = screen.findViewById<RecyclerView>(R.id.notification_settings)!!.getChildAt(0)
        // The name has a line of its own beside the sound, not what three buttons leave of it.
        assertTrue(row.findViewById<View>(R.id.notification_item_name)!!.width >= row.width / 2)
        val off = row.findViewById<View>(R.id.notification_item_disable)!!
        assertTrue(off.right <= row.width && off.width >= off.minimumWidth)
    }

    @Test
    fun theChosenNotificationButtonLooksDifferentAndEachIsReadable() {
        val screen = logIn()
        screen.findViewById<View>(R.id.browser_toolbar_notification_settings_button)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = screen.findViewById<RecyclerView>(R.id.notification_settings)!!
        list.getChildAt(0).findViewById<View>(R.id.notification_item_silent)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val row = list.getChildAt(0)
        val buttons = listOf(R.id.notification_item_enable, R.id.notification_item_silent, R.id.notification_item_disable)
            .map { row.findViewById<Button>(it)!! }
        // Only the tapped silent button is activated.
        assertEquals(listOf(false, true, false), buttons.map { it.isActivated })
        val fills = buttons.map { it.backgroundTintList!!.getColorForState(it.drawableState, 0) }
        // The activated fill differs from the other two, which share one fill. Each button's text
        // must contrast with its fill by at least 4.5 to 1.
        assertTrue(fills[1] != fills[0] && fills[0] == fills[2])
        buttons.forEachIndexed { i, it -> assertTrue(ColorUtils.calculateContrast(it.currentTextColor, fills[i]) >= 4.5) }
    }

    @Test
    fun theUrlManagerGoesToATypedPage() {
        val screen = logIn()
        screen.findViewById<View>(R.id.toolbar_url_manager)!!.performClick()

        // The dialog is fetched before idling; idling then lays it out, so bottom and top hold
        // measured values.
        val dialog = ShadowDialog.getLatestDialog()
        shadowOf(Looper.getMainLooper()).idle()
        // The path being typed shows above the button row, not under it.
        assertTrue(dialog.findViewById<View>(R.id.url_manager_field)!!.bottom <= dialog.findViewById<View>(R.id.url_manager_button_go)!!.let { (it.parent as View).top })
        dialog.findViewById<EditText>(R.id.url_manager_field_url)!!.setText("gym.php")
        dialog.findViewById<View>(R.id.url_manager_button_go)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // The typed path is joined to the server's base URL and loaded in the first tab, and the
        // dialog closes.
        assertEquals("${server}gym.php", shadowOf(tabs(screen).first().getWebView()).lastLoadedUrl)
    }

    @Test
    fun theAdminSheetIsBackAfterTheScreenIsRecreated() {
        // 2001 is the id logIn leaves stored, so this user is an admin and the admin button is
        // there.
        ServerRepository(app).setAdminUserIds("[2001]")
        // A second AppActivity is built from the signed-in screen's intent, so its controller can
        // recreate it.
        val controller = Robolectric.buildActivity(AppActivity::class.java, logIn().intent).setup()
        controller.get().findViewById<View>(R.id.toolbar_admin)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // After recreation the sheet is found again by its tag, with one list row for each
        // AdminActions value.
        val sheet = controller.get().supportFragmentManager.findFragmentByTag("admin_sheet") as AdminBottomSheetFragment
        assertEquals(AdminBottomSheetFragment.AdminActions.values().size, sheet.requireView().findViewById<ListView>(R.id.admin_list)!!.adapter.count)
        controller.pause().stop().destroy()
    }

    @Test
    fun sentLogsReachTheMailAppAsAContentUriItMayRead() {
        // A log file in internal storage, written before sign-in, holding the text "started".
        File(app.filesDir, "backlog.log").writeText("started")
        val screen = logIn()
        screen.findViewById<View>(R.id.app_settings_send_logs)!!.performClick()

        // The send-logs button starts a chooser, and the mail intent sits in its EXTRA_INTENT.
        val mail = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val log = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", log.scheme)
        // The read-grant flag lets the mail app open the content URI.
        assertTrue(mail.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The copy to external files is written off the main thread, so the test waits for a
        // non-empty file before querying.
        assertTrue(AppHost.awaitMain { File(app.getExternalFilesDir(null), "backlog.log").length() > 0 })
        // The provider serves the log file that was written.
        app.contentResolver.query(log, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The size the provider reports is the length of "started", 7 bytes.
            assertEquals("started".length.toLong(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun anUnselectedTabNameIsReadableOnTheTabStrip() {
        val strip = logIn().tabLayout
        // An empty state set gives the colour of a tab in no state, that is unselected; it must
        // contrast with the strip's fill by at least 4.5 to 1.
        val unselected = strip.tabTextColors!!.getColorForState(intArrayOf(), 0)
        assertTrue(ColorUtils.calculateContrast(unselected, (strip.background as MaterialShapeDrawable).fillColor!!.defaultColor) >= 4.5)
    }
}
