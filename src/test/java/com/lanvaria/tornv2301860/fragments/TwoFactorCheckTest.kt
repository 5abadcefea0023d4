package com.lanvaria.tornv2301860.fragments

import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.start.AppHost
import com.lanvaria.tornv2301860.ui.screens.StandInAppScreenTestBase
import com.sendbird.android.internal.ChatServiceStandIn
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A finished game page has the web client check 2FA; a passed check starts the chat. */
@RunWith(RobolectricTestRunner::class)
class TwoFactorCheckTest : StandInAppScreenTestBase() {
    override fun beforeLaunch() = AppHost.keepPushToken("fcm-token-page")

    @Test
    fun aFinishedPageChecks2faAndThePassedCheckStartsTheChat() {
        assertFalse(UserRepository(app).is2faPassed)
        val tab = activity.supportFragmentManager.fragments.filterIsInstance<BrowserTabFragment>().single()
        shadowOf(tab.webView).webViewClient.onPageFinished(tab.webView, shadowOf(tab.webView).lastLoadedUrl)

        awaitStep("check2fa")
        awaitUntil("2FA passed") { UserRepository(app).is2faPassed }
        awaitStep("getSendbirdSessionToken")
        // The app registers its push token once the chat took the backend's session token.
        awaitUntil("chat connected") { "fcm-token-page" in ChatServiceStandIn.pushTokens("2001") }
    }
}
