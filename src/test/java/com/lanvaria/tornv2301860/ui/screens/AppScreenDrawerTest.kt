/*
 * Tests of the settings drawer, its dialogs, logout, and the in-app notice of a push. Most tests
 * open a drawer through the onClick of its toolbar item, then tap on-screen text. They check the
 * outcome in three places: the local repositories, the platform's NotificationManager or
 * CookieManager, and the account that GameServer keeps for the test player. Changes reach the
 * server asynchronously, so awaitStep or awaitUntil waits for them before the server side is
 * checked. Logout and the snackbar are driven by local broadcasts rather than taps.
 */
package com.lanvaria.tornv2301860.ui.screens

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.enums.TornSounds
import com.lanvaria.tornv2301860.enums.ToolbarItems
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.model.NotificationViewModel
import com.lanvaria.tornv2301860.services.ServerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.GameServer

/** The settings drawer, its dialogs, logout and the in-app notice of a push, and the snackbar. */
@RunWith(RobolectricTestRunner::class)
class AppScreenDrawerTest : StandInAppScreenTestBase() {
    private fun openDrawer(type: ToolbarItems) {
        // single throws unless exactly one toolbar item has the type; the 1000 ms idle lets the
        // drawer compose before the caller taps its text.
        activity.browserViewModel!!.toolbarItems.value.single { it.type == type }.onClick()
        idle(1000)
    }

    /**
     * The JSON GameServer holds for the test account; !! fails the test if no such account exists.
     */
    private fun account() = GameServer.account("player@example.org")!!

    @Test
    fun aSettingsSwitchIsKeptAndSentToTheBackend() {
        openDrawer(ToolbarItems.SETTINGS)
        // The tap target is the switch label followed by its current state, so the text changes
        // once the switch is on.
        tap(screen(), "Notify while online Disabled")
        assertTrue(SettingsRepository(app).settings.online)
        // Sent inverted, as the login reads it back.
        awaitStep("updateConfig")
        assertEquals("0", account()["settings"].asJsonObject["online"].asString)
    }

    @Test
    fun aNotificationSettingIsSavedSentAndItsChannelMadeAgainWithTheSound() {
        openDrawer(ToolbarItems.NOTIFICATION_SOUND)
        val model = screenModel<NotificationViewModel>()
        val name = model.notificationItems.value.first().name
        // The label joins the item's name with its current sound text, for example a name followed
        // directly by "silent".
        tap(screen(), "${name}silent")
        // The sound list of the item: picking an entry sets it on the item and saves it.
        val item = model.getNotificationDataByType(name)!!.apply { soundEnum = TornSounds.findByTitle("Plink 1") }
        model.updateNotificationConfig(item)

        val saved = model.getNotificationDataByType(name)!!
        assertEquals(2, saved.config)
        assertTrue(SettingsRepository(app).notificationSettings!!.contains(saved.channelId))
        val channel = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel(saved.channelId)
        // The channel's sound URI ends in "/" plus the raw resource id of plink1, so the id is
        // looked up at run time. For example, an id of 2131755012 gives a URI ending in
        // "/2131755012".
        assertTrue(channel.sound.toString(), channel.sound.toString().endsWith("/" + app.resources.getIdentifier("plink1", "raw", app.packageName)))
        // Channel ids are stored on the server under the lowercased item name; polling covers the
        // asynchronous upload.
        awaitUntil("channel stored") { account()["channels"]?.asJsonObject?.get(name.lowercase())?.asString == saved.channelId }
        assertEquals(saved.channelId, account()["channels"].asJsonObject[name.lowercase()].asString)
    }

    @Test
    fun theSettingsDrawerShowsTheAppVersionOfTheManifest() {
        openDrawer(ToolbarItems.SETTINGS)
        // The drawer shows versionName followed by versionCode in brackets.
        assertTrue(texts(screen()).toString(), texts(screen()).contains("2.2.54 (2254)"))
    }

    @Test
    fun cookieConsentChoicesAreKeptAndHandedToTheSite() {
        openDrawer(ToolbarItems.SETTINGS)
        tap(screen(), "Cookie settings")
        assertTrue(texts(dialog()).containsAll(listOf("Functional", "Analytics", "Advertising")))
        // The consent is changed through the model directly, after the dialog's three categories
        // are checked.
        screenModel<AppViewModel>().updateCookieConsent("Analytics", false)

        val cookie = CookieManager.getInstance().getCookie(ServerService(app).getServerUrl())
        // The consent reaches the site as JSON in the server's cookie: Analytics is false, and
        // Functional stays true.
        assertTrue(cookie, cookie.contains("\"Analytics\":false") && cookie.contains("\"Functional\":true"))
        // A newly built AppViewModel reads Analytics back as false, so the choice outlives the
        // model that made it.
        assertEquals(false, AppViewModel(activity, app, screenModel<AppViewModel>().navController, activity.browserViewModel!!).cookieConsent.value["Analytics"])
    }

    @Test
    fun logoutAsksFirstThenClearsTheUserAndShowsTheAuthScreen() {
        openDrawer(ToolbarItems.SETTINGS)
        tap(screen(), "Log out")
        assertTrue(texts(dialog()).contains("Are you sure you want to log out?"))
        tap(dialog(), "Yes")

        // The user is logged out only after "Yes" in the confirmation dialog; the server must then
        // receive removeDeviceToken.
        assertFalse(UserRepository(app).isLoggedIn)
        assertTrue(texts(screen()).map { it.lowercase() }.contains("create new character"))
        awaitStep("removeDeviceToken")
    }

    @Test
    fun theLogoutBroadcastLogsOutWithoutAsking() {
        // Unlike the drawer's "Log out", this broadcast shows no confirmation before logging out.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("intent_action_notification_logout"))
        idle(1000)
        assertFalse(UserRepository(app).isLoggedIn)
        assertTrue(texts(screen()).map { it.lowercase() }.contains("create new character"))
    }

    @Test
    fun aPushWhileTheAppIsOpenShowsASnackbar() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            Intent("intent_action_notification_snackbar")
                .putExtra("title", "New message").putExtra("message", "Bastion wrote").putExtra("event", "messages")
        )
        idle(1000)
        // The snackbar shows the title and the message joined by ": "; the event extra is not part
        // of the text.
        assertTrue(texts(screen()).toString(), texts(screen()).contains("New message: Bastion wrote"))
    }
}
