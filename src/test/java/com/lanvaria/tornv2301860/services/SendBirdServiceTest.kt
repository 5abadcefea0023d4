/*
 * Drives SendBirdService against ChatServiceStandIn, whose push-token sets, kept per user id, show
 * what the service registered. setUp keeps an FCM token in AppHost and stores a random user with
 * 2FA passed. connectChat stores a session token issued for that user, calls init and polls until
 * a push token appears. Five cases are checked: connecting, retries on a rejected token, the 2FA
 * gate, unregistering on logout, and a new FCM token reaching the chat. Each finishes off the test
 * thread, so tests poll or sleep before asserting.
 */
package com.lanvaria.tornv2301860.services

import android.app.Application
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.start.AppHost
import com.sendbird.android.internal.ChatServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SendBirdServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Push tokens are looked up by user id, so a random id per instance keeps one test's
     * registrations apart from another's.
     */
    private val userId = (1000..9999).random()

    @Before
    fun setUp() {
        System.setProperty("game.server", "http://127.0.0.1:9/")
        AppHost.keepPushToken("fcm-token-1")
        val user = UserRepository(app)
        user.id = userId
        user.is2faPassed = true
    }

    /**
     * Polls every 20 ms for up to ten seconds, idling the main looper between checks so posted
     * callbacks run. On timeout it returns quietly and leaves the failure to the assert that
     * follows.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(app.mainLooper).idle()
        }
    }

    private fun connectChat(): SendBirdService {
        // A token issued for this id is one ChatServiceStandIn accepts when the service connects.
        UserRepository(app).sendbirdSessionToken = ChatServiceStandIn.issueSessionToken(userId.toString())
        val service = SendBirdService(app)
        service.init()
        waitFor { ChatServiceStandIn.pushTokens(userId.toString()).isNotEmpty() }
        return service
    }

    @Test
    fun after2faTheChatConnectsAndRegistersThePushToken() {
        connectChat()

        assertEquals(setOf("fcm-token-1"), ChatServiceStandIn.pushTokens(userId.toString()))
    }

    @Test
    fun aRejectedSessionTokenIsDroppedAndTheRetriesStopAfterFourAttempts() {
        // ChatServiceStandIn did not issue this token, so the connection is refused. The service
        // is expected to clear the stored token and count each attempt in sendbirdConnCount.
        UserRepository(app).sendbirdSessionToken = "stale"
        val service = SendBirdService(app)
        service.init()
        waitFor { service.sendbirdConnCount >= 2 }

        assertEquals("", UserRepository(app).sendbirdSessionToken)
        // Retries may still be running when the count is read, so the test asserts a range rather
        // than a number: at least the two it waited for, never more than four.
        assertTrue(service.sendbirdConnCount in 2..4)
        assertTrue(ChatServiceStandIn.pushTokens(userId.toString()).isEmpty())
    }

    @Test
    fun withoutA2faCheckNothingConnects() {
        UserRepository(app).is2faPassed = false
        val service = SendBirdService(app)
        service.init()
        // With nothing expected to happen there is nothing to poll for, so the test waits a fixed
        // 200 ms and drains the main looper before counting.
        Thread.sleep(200)
        shadowOf(app.mainLooper).idle()

        assertEquals(0, service.sendbirdConnCount)
    }

    @Test
    fun logoutUnregistersThePushTokenFromTheChat() {
        val service = connectChat()
        // Sets the stored FCM token to the one the chat registered on connect, before it is
        // unregistered.
        UserRepository(app).token = "fcm-token-1"

        service.unregisterPushToken()
        waitFor { ChatServiceStandIn.pushTokens(userId.toString()).isEmpty() }

        assertTrue(ChatServiceStandIn.pushTokens(userId.toString()).isEmpty())
    }

    @Test
    fun aNewPushTokenIsStoredAndRegisteredWithTheChat() {
        connectChat()
        // A fresh FCMService; its onNewToken is expected to store the token and register it with
        // the connected chat.
        val fcm = Robolectric.buildService(FCMService::class.java).create().get()

        fcm.onNewToken("fcm-token-2")
        waitFor { "fcm-token-2" in ChatServiceStandIn.pushTokens(userId.toString()) }

        assertEquals("fcm-token-2", UserRepository(app).token)
        // A new token also stamps a generation time, which is expected to be positive once set.
        assertTrue(UserRepository(app).tokenGenerationTimestamp > 0)
        assertTrue("fcm-token-2" in ChatServiceStandIn.pushTokens(userId.toString()))
    }
}
