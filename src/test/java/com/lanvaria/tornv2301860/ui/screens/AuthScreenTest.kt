package com.lanvaria.tornv2301860.ui.screens

import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.fragments.BrowserTabFragment
import com.lanvaria.tornv2301860.start.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The login page from the program's start: Google sign-in and the captcha, through their stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AuthScreenTest : StandInAppScreenTestBase() {
    /**
     * Turns off the base class's pre-filled user, so the launch lands on the login page instead of
     * the app screen.
     */
    override val loggedIn = false

    /**
     * Any BrowserTabFragment in the activity is taken as proof that the login finished and the app
     * screen is shown.
     */
    private fun onAppScreen() = activity.supportFragmentManager.fragments.any { it is BrowserTabFragment }

    @Test
    fun signInWithGoogleLogsInTheDevicesAccount() {
        tap(screen(), "login")
        tap(screen(), "Sign in with Google")
        // Picks the first entry of the account chooser dialog that the sign-in tap opened; that
        // account is expected to end up stored as user 2001.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)

        awaitUntil("on the app screen") { onAppScreen() }
        assertEquals(2001, UserRepository(app).id)
    }

    @Test
    fun afterThreeWrongPasswordsTheRightOneLogsInWithTheCaptcha() {
        tap(screen(), "login")
        AppHost.type(screen(), "E-mail", "player@example.org")
        // Each wrong try must raise exactly one more toast before the next starts, so after the
        // third the count is 3 and the latest toast is the refusal.
        repeat(3) { tries ->
            AppHost.type(screen(), "Password", "wrong")
            tap(screen(), "LOGIN")
            awaitUntil("refused") { ShadowToast.shownToastCount() == tries + 1 }
        }
        assertEquals("Incorrect e-mail or password", ShadowToast.getTextOfLatestToast())

        // After three refusals the correct password must still log in, ending at the same id as
        // the other sign-in path.
        AppHost.type(screen(), "Password", "correct horse")
        tap(screen(), "LOGIN")
        awaitUntil("on the app screen") { onAppScreen() }
        assertEquals(2001, UserRepository(app).id)
    }
}
