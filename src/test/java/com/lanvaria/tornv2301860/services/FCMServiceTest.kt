/*
 * Feeds pushes built with RemoteMessage.Builder to FCMService and checks what each kind leaves
 * behind. The results are posted notifications in the shadow NotificationManager, local broadcasts
 * caught by the receiver registered in setUp, and values stored in UserRepository. A chat push
 * shows a grouped notification only for a user who has passed the 2FA step. Logout and game events
 * turn into local broadcasts, which arrive only after the main looper is idled.
 */
package com.lanvaria.tornv2301860.services

import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.ui.GeneralActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FCMServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every logout and snackbar broadcast, in the order they arrive; asserts compare both actions
     * and extras from here.
     */
    private val received = ArrayList<Intent>()

    @Before
    fun setUp() {
        // Set before any service is built, so server addresses read while a push is handled point
        // at the loopback address.
        System.setProperty("game.server", "http://127.0.0.1:9/")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent)
            }
        }
        val filter = IntentFilter("intent_action_notification_logout")
        filter.addAction("intent_action_notification_snackbar")
        // Registered on the application's LocalBroadcastManager, the instance the service sends
        // through, since the tests expect its broadcasts here.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter)
    }

    /**
     * create() runs the service's onCreate, so each call gives a new, started FCMService.
     */
    private fun service() = Robolectric.buildService(FCMService::class.java).create().get()

    /**
     * Builds a data-only message: each pair becomes one data key and value, which
     * onMessageReceived reads.
     */
    private fun push(vararg data: Pair<String, String>): RemoteMessage {
        val builder = RemoteMessage.Builder("sender@fcm.googleapis.com")
        data.forEach { builder.addData(it.first, it.second) }
        return builder.build()
    }

    /**
     * A chat push carries a single JSON string under the sendbird key. It holds the channel type,
     * the sender's id, name and picture path, and the message text that the notification shows.
     */
    private fun chatPush() = push(
        "sendbird" to JSONObject()
            .put("channel", JSONObject().put("custom_type", "private"))
            .put("sender", JSONObject().put("id", "77").put("name", "Alice").put("profile_url", "images/profile_girl.png"))
            .put("message", "hello there")
            .toString()
    )

    /**
     * Writes through UserRepository, which the service reads too, so the service sees user 42
     * logged in; twoFa sets whether 2FA counts as passed.
     */
    private fun login(twoFa: Boolean) {
        val user = UserRepository(app)
        user.id = 42
        user.is2faPassed = twoFa
    }

    @Test
    fun chatPushForA2faUserShowsAGroupedNotificationThatOpensTheChat() {
        login(twoFa = true)

        service().onMessageReceived(chatPush())

        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager).allNotifications
        // Two notifications are expected: the chat message and the summary that groups it. The
        // message is found as the one that isn't a group summary.
        assertEquals(2, notifications.size)
        val message = notifications.first { !NotificationCompat.isGroupSummary(it) }
        assertEquals("Alice", message.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("hello there", message.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals("com.lanvaria.tornv2301860.CHAT_NOTIFICATION_GROUP_GLOBAL", message.group)
        // Only the presence of a large icon is checked, not which image it holds.
        assertNotNull(message.getLargeIcon())
        // The shadow PendingIntent gives back the saved intent: a tap opens GeneralActivity with
        // the sender's id and name as extras.
        val opened = shadowOf(message.contentIntent).savedIntent
        assertEquals(GeneralActivity::class.java.name, opened.component!!.className)
        assertEquals("77", opened.getStringExtra("chat_sender_id"))
        assertEquals("Alice", opened.getStringExtra("chat_sender_name"))
    }

    @Test
    fun chatPushForALoggedOutUserShowsNothing() {
        // No login call here: with no user stored, the same chat push posts no notification at
        // all.
        service().onMessageReceived(chatPush())

        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun logoutPushSetsThePendingLogoutAndSendsTheLogoutBroadcast() {
        login(twoFa = true)

        service().onMessageReceived(push("event" to "logout"))
        // Idling the main looper delivers the local broadcast the service queued.
        shadowOf(app.mainLooper).idle()

        assertTrue(UserRepository(app).pendingLogout)
        assertEquals(listOf("intent_action_notification_logout"), received.map { it.action })
        // Exactly one broadcast is expected, the logout one, carrying its toast text as an extra.
        assertEquals("Auto Logout", received[0].getStringExtra("toast"))
    }

    @Test
    fun gamePushesGoToTheSnackbarExceptRegistrationAndClear() {
        val service = service()
        // registration comes as a top-level event key, clear inside a JSON payload, and travel
        // with message and title beside its payload. Only travel is expected to reach the
        // snackbar.
        service.onMessageReceived(push("event" to "registration"))
        service.onMessageReceived(push("payload" to "{\"event\":\"clear\"}"))
        service.onMessageReceived(push("payload" to "{\"event\":\"travel\"}", "message" to "Landed", "title" to "Travel"))
        shadowOf(app.mainLooper).idle()

        assertEquals(1, received.size)
        val snackbar = received[0]
        assertEquals("intent_action_notification_snackbar", snackbar.action)
        assertEquals("travel", snackbar.getStringExtra("event"))
        assertEquals("Landed", snackbar.getStringExtra("message"))
        assertEquals("Travel", snackbar.getStringExtra("title"))
        // None of the three events sets the pending logout flag.
        assertFalse(UserRepository(app).pendingLogout)
    }

    @Test
    fun aNewTokenBeforeTheChatStartedIsStored() {
        // No chat connection exists yet, so the new token is only expected to be stored in
        // UserRepository.
        service().onNewToken("fcm-token-3")
        shadowOf(app.mainLooper).idle()

        assertEquals("fcm-token-3", UserRepository(app).token)
    }
}
