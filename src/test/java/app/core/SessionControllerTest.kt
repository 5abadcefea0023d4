/*
 * Checks that saving a login answer through SessionController stores the player id and creates the
 * notification channels from the answer's settings block. loginResponse builds that answer:
 * credentials at the top level, plus a settings object whose per-type numbers the test later
 * matches against each channel's importance, sound and lights.
 */
package app.core

import android.app.NotificationManager
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionControllerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun loginResponse() = JSONObject()
        .put("playerId", 42).put("email", "a@b.c").put("api", "key").put("access_token", "at")
        .put("refresh_token", "rt").put("api_token", "apt")
        .put("settings", JSONObject().put("id", 1).put("last_msg_id", 0).put("last_event_id", 0)
            .put("notifications", 1).put("online", 1).put("vote_status", 0).put("vote_timestamp", 0)
            .put("messages", 1).put("events", 1).put("energy", 1).put("nerve", 0).put("drug", 0)
            .put("booster", 0).put("travel", 2).put("education", 2).put("chain", 1))

    @Test
    fun loginCreatesOneChannelPerTypeWithItsSound() {
        System.setProperty("game.server", "http://127.0.0.1:9/")

        SessionController(app).saveLoginResponse(loginResponse())

        assertEquals(42, UserRepository(app).id)
        // Channels are keyed by their display name, so two channels sharing a name would collapse
        // into one entry and the count of nine would fail.
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.associateBy { it.name.toString() }
        assertEquals(9, channels.size)
        val message = channels.getValue("Message")
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, message.importance)
        val soundId = app.resources.getIdentifier("data2", "raw", app.packageName)
        // getIdentifier returns 0 when the raw resource "data2" is absent; checking this first
        // stops the expected URI from being built from resource 0, the form a broken channel sound
        // takes.
        assertTrue(soundId != 0)
        assertEquals("android.resource://com.lanvaria.tornv2301860/$soundId", message.sound.toString())
        // With nerve 0, travel 2 and messages 1 in the settings, the test expects Nerve at
        // IMPORTANCE_NONE with lights off, Travel at IMPORTANCE_LOW and Message at the default
        // importance.
        assertEquals(NotificationManager.IMPORTANCE_NONE, channels.getValue("Nerve").importance)
        assertFalse(channels.getValue("Nerve").shouldShowLights())
        assertEquals(NotificationManager.IMPORTANCE_LOW, channels.getValue("Travel").importance)
    }
}
