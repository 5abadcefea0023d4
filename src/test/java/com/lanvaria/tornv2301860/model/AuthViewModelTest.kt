/*
 * Drives AuthViewModel against the stub GameServer with a plain Activity and a NavHostController
 * whose graph holds only the Auth and App routes. A successful login or registration therefore
 * shows up as navigation to App. Tests feed input through the view model's change handlers, then
 * poll with waitFor while HTTP answers arrive and main looper work runs. They check repositories,
 * toasts, state flows and started activities.
 */
package com.lanvaria.tornv2301860.model

import android.app.Activity
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.data.RedirectObject
import com.lanvaria.tornv2301860.enums.Gender
import com.lanvaria.tornv2301860.ui.Routes
import com.lanvaria.tornv2301860.ui.TemporaryBrowserActivity
import com.lanvaria.tornv2301860.ui.theme.TornColors
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.server.GameServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {
    private lateinit var activity: Activity
    private lateinit var nav: NavHostController
    private lateinit var model: AuthViewModel

    @Before
    fun setUp() {
        // The welcome test calls nothing on the model, so the online count request must come from
        // building it; the server has to be running first.
        GameServer.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        nav = NavHostController(activity).apply {
            // The ComposeNavigator must be registered before the graph can use composable
            // destinations.
            navigatorProvider.addNavigator(ComposeNavigator())
            graph = createGraph(startDestination = Routes.Auth.route) {
                composable(Routes.Auth.route) {}
                composable(Routes.App.route) {}
            }
        }
        model = AuthViewModel(activity, nav, MutableStateFlow(RedirectObject()))
    }

    /** Lets the HTTP answers arrive and the main looper's clock follow, running what is due (the name check waits 500 ms). */
    private fun waitFor(condition: () -> Boolean) {
        // Each round sleeps 20 ms of real time and advances the main looper clock by 20 ms, so the
        // 500 ms name check becomes due after about 25 rounds of the 10 s budget.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        }
        // Re-checks after the loop, so a timeout fails here rather than letting the test continue.
        assertTrue("condition not reached", condition())
    }

    private fun login(email: String, password: String) {
        model.onEmailChanged(email)
        model.onPasswordChanged(password)
        model.signInStandard()
    }

    @Test
    fun welcomeMessageShowsTheOnlineCount() {
        // The count arrives formatted with a thousands separator, and the test expects it in the
        // welcome message with the word "TORN".
        waitFor { model.globalUsersCount.value.contains("31,402") }
        assertTrue(model.globalUsersCount.value.contains("TORN"))
    }

    @Test
    fun loginStoresTheUserAndOpensTheApp() {
        login("player@example.org", "correct horse")

        waitFor { nav.currentDestination?.route == Routes.App.route }
        val user = UserRepository(activity)
        assertEquals(2001, user.id)
        assertEquals("api-token-2001", user.apiToken)
        assertEquals("refresh-token-2001", user.refreshToken)
        assertEquals(2001, SettingsRepository(activity).settings.id)
        // The server's "online" is the "Notify while online" switch inverted.
        assertTrue(SettingsRepository(activity).settings.online)
        // The test expects a maximum energy of 150, stored under us_max_energy in the
        // "SharedPrefManager" preferences.
        assertEquals(150, activity.getSharedPreferences("SharedPrefManager", 0).getInt("us_max_energy", 0))
        assertFalse(model.loading.value)
    }

    @Test
    fun inputChecksStopTheLoginWithTheirMessage() {
        // The number of requests so far is noted, so the last check only looks at requests this
        // test caused.
        val requests = GameServer.received.size
        model.onEmailChanged("player@")
        assertFalse(model.isValidEmail())
        // Surrounding spaces are expected to be accepted, as is an empty password being reported
        // invalid.
        model.onEmailChanged(" player@example.org ")
        assertTrue(model.isValidEmail())
        assertFalse(model.isPasswordValid())

        login("not-an-email", "secret")
        assertEquals("Please enter a valid e-mail address", ShadowToast.getTextOfLatestToast())
        login("player@example.org", "")
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast())
        assertFalse(model.loading.value)
        // Rejected input must stop before any getNewDataForLogin request reaches the server.
        assertFalse(GameServer.received.drop(requests).contains("getNewDataForLogin"))
    }

    @Test
    fun googleSignInClosedInTheAccountChooserStaysOnSignInWithoutAnError() {
        model.signInWithGoogle(activity)
        ShadowLooper.idleMainLooper()
        // Cancelling the dialog stands for the user closing the account chooser.
        ShadowAlertDialog.getLatestAlertDialog().cancel()

        waitFor { !model.loading.value }
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        assertEquals(Routes.Auth.route, nav.currentDestination?.route)
    }

    @Test
    fun registrationChecksTheNameThenCreatesTheCharacter() {
        model.onUsernameChanged("Ardent")
        // "Ardent" is a name the stub server rejects, which turns the tooltip red and marks the
        // username invalid.
        waitFor { model.tooltipColor.value == TornColors.red }
        assertEquals("Name is taken or not allowed", model.tooltipMessage.value)
        assertFalse(model.isUsernameValid.value)

        model.onUsernameChanged("NewHero")
        waitFor { model.tooltipColor.value == TornColors.colorAccent }
        assertEquals("Name is available", model.tooltipMessage.value)

        model.onGenderSelected(Gender.FEMALE)
        model.createNewCharacter()
        // Without agreeing to the terms, creation stops with this toast; the second attempt after
        // the checkbox is ticked goes through.
        assertEquals("Please agree to the privacy policy first", ShadowToast.getTextOfLatestToast())
        model.onTermsChecked(true)
        model.createNewCharacter()

        waitFor { nav.currentDestination?.route == Routes.App.route }
        // Registered characters are expected to get ids of 3000 or more, apart from the login user
        // 2001.
        assertTrue(UserRepository(activity).id >= 3000)
    }

    @Test
    fun forgotPasswordAndPrivacyPolicyOpenTheTemporaryBrowser() {
        model.forgotPassword()
        val reset = shadowOf(activity).nextStartedActivity
        assertEquals(TemporaryBrowserActivity::class.java.name, reset.component?.className)
        // The reset page is expected to open in TemporaryBrowserActivity, at a URL ending in
        // sid=passwordReset.
        assertTrue(reset.getStringExtra(TemporaryBrowserActivity.URL_KEY)!!.endsWith("sid=passwordReset"))

        model.openPrivacyPolicy()
        val privacy = shadowOf(activity).nextStartedActivity
        // The privacy page is expected to open with the button name "Close".
        assertEquals("Close", privacy.getStringExtra(TemporaryBrowserActivity.BTN_NAME))
    }
}
