/*
 * Runs APIService and HttpSender over real HTTP against GameServer, which is started before each
 * test. login turns the callback-based userLogin into a CompletableFuture and blocks for up to ten
 * seconds for the body and status code; a timeout throws and fails the test. The tests cover three
 * cases. A good login's api key drives a user API request. Repeated wrong passwords lead to a
 * captcha demand. A check for an unknown session gets a 401 with no body.
 */
package com.lanvaria.tornv2301860.services

import android.util.Base64
import com.lanvaria.tornv2301860.consts.Login
import com.lanvaria.tornv2301860.interfaces.ApiCallbackInterface
import net.jalvovia.client.HttpSender
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.GameServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class APIServiceServerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        GameServer.start()
    }

    // The login form sends the password base64-encoded.
    private fun login(email: String, password: String): Pair<JSONObject?, Int> {
        val answer = CompletableFuture<Pair<JSONObject?, Int>>()
        // The callback can run on another thread; completing the future hands the body and code,
        // as a pair, back to the blocked test thread.
        APIService(app).userLogin(email, Base64.encodeToString(password.toByteArray(), Base64.NO_WRAP), null) { r, code -> answer.complete(r to code) }
        return answer.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun loginThenUserApiRequestThroughTheAppsSenders() {
        val (login, code) = login("player@example.org", "correct horse")
        assertEquals(200, code)
        assertTrue(login!!.getBoolean(Login.SUCCESS))
        assertEquals("2001", login.getString("playerId"))

        val answer = CompletableFuture<JSONObject>()
        // The api value from the login body is the key for the user API; the selections name the
        // profile, bars and cooldowns sections the asserts read.
        HttpSender(app).fetch(hashMapOf("selections" to "profile,bars,cooldowns", "key" to login.getString("api")), object : ApiCallbackInterface {
            override fun onSuccess(jsonObject: JSONObject, date: String, responseCode: Int) { answer.complete(jsonObject) }
            // Failing the future makes get throw at once, wrapped in an ExecutionException,
            // instead of waiting out the ten seconds.
            override fun onFailure(responseCode: Int) { answer.completeExceptionally(AssertionError(responseCode)) }
        })
        val user = answer.get(10, TimeUnit.SECONDS)
        assertEquals("Ardent", user.getString("name"))
        assertEquals(150, user.getJSONObject("energy").getInt("maximum"))
        assertEquals(1800, user.getJSONObject("cooldowns").getInt("medical"))
    }

    @Test
    fun wrongPasswordIsRefusedAndThirdFailureAsksForCaptcha() {
        val (first, _) = login("second@example.org", "wrong")
        assertFalse(first!!.getBoolean(Login.SUCCESS))
        assertFalse(first.getBoolean(Login.CAPTCHA_REQUIRED))
        // The second answer isn't checked: only the count of failures matters, and the third
        // attempt is the one expected to ask for a captcha.
        login("second@example.org", "wrong")
        val (third, _) = login("second@example.org", "wrong")
        assertTrue(third!!.getBoolean(Login.CAPTCHA_REQUIRED))
        // Now even the right password needs the captcha answer.
        val (right, _) = login("second@example.org", "hunter22")
        assertFalse(right!!.getBoolean(Login.SUCCESS))
    }

    @Test
    fun unknownSessionIsA401WithNoBody() {
        val answer = CompletableFuture<Pair<JSONObject?, Int>>()
        // A session the server doesn't know: the callback still runs, with code 401 and a null
        // body rather than a parsed error.
        APIService(app).check2fa("agent", listOf("base")) { r, code -> answer.complete(r to code) }
        val (body, code) = answer.get(10, TimeUnit.SECONDS)
        assertEquals(401, code)
        assertNull(body)
    }
}
