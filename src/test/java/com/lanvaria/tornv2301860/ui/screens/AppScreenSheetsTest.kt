/*
 * Tests of the app screen's bottom sheets and dialogs: donator packs and purchases, the admin
 * panel, a manufacturer-specific info sheet, and the vote dialog. Each test instance makes an RSA
 * key pair. beforeLaunch publishes its public half as a system property and stores the admin user
 * ids, and clearKey removes the property after the test. Purchases signed with the private half
 * can then be handed to the billing listener. Private state is reached by reflection in two
 * places: the sheet content flow, and the purchases listener of the billing service. Renaming
 * either field would make those tests fail with NoSuchFieldException.
 */
package com.lanvaria.tornv2301860.ui.screens

import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.util.Base64
import android.view.View
import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository
import com.lanvaria.tornv2301860.db.shared.repository.SystemRepository
import com.lanvaria.tornv2301860.enums.BottomModalSheetState
import com.lanvaria.tornv2301860.enums.ToolbarItems
import com.lanvaria.tornv2301860.model.AdminViewModel
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.repositories.BillingRepository
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.services.VotingService
import com.lanvaria.tornv2301860.start.AppHost
import com.lanvaria.tornv2301860.ui.GeneralActivity
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import stubs.server.GameServer
import java.security.KeyPairGenerator
import java.security.Signature

/** The app screen's bottom sheets and dialogs: donator packs, admin panel, Samsung info, vote. */
@RunWith(RobolectricTestRunner::class)
class AppScreenSheetsTest : StandInAppScreenTestBase() {
    /**
     * 1024-bit RSA, generated afresh for every test instance, as JUnit makes a new instance per
     * test.
     */
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()

    /**
     * The public key is stored as Base64 without line breaks (NO_WRAP), in the X.509 encoding that
     * PublicKey.encoded returns.
     */
    override fun beforeLaunch() {
        // The store's licence key of this test build, and the admin ids Remote Config hands out.
        System.setProperty(BillingRepository.PUBLIC_KEY_SETTING, Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP))
        // Admin ids are given as a JSON array string; 2001 is also the userId checked on the
        // confirmed order below.
        ServerRepository(app).setAdminUserIds("[2001]")
    }

    @After
    fun clearKey() {
        // System properties live for the whole JVM, so the key is removed to keep it out of later
        // tests.
        System.clearProperty(BillingRepository.PUBLIC_KEY_SETTING)
    }

    private fun webView(): WebView = activity.browserViewModel!!.currentWebView.value!!

    /**
     * Nothing in the app screen opens the admin sheet: the test opens the sheet the way the donator
     * one is opened and sets its content.
     */
    @Suppress("UNCHECKED_CAST")
    private fun showSheet(state: BottomModalSheetState) {
        val model = activity.browserViewModel!!
        // Showing the donator sheet makes the sheet visible; replacing the private content flow's
        // value afterwards swaps in the requested state.
        model.showDonatorBottomSheetFragment()
        (model.javaClass.getDeclaredField("_bottomModalSheetContent").apply { isAccessible = true }.get(model)
            as MutableStateFlow<BottomModalSheetState>).value = state
        idle(1000)
    }

    @Test
    fun theDonatorSheetListsTheStorePacksAndAPurchaseEndsUnpaid() {
        // The site's donator link opens the sheet with the billing stand-in's packs, cheapest first.
        val done = ServerService(app).getDonatorGPlayDoneUrl()
        // true means the web client handled the donator URL itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(webView()).webViewClient.shouldOverrideUrlLoading(webView(), done))
        awaitStep("getSubscriptionInfo")
        // awaitStep waits for the server call, and idle then lets the sheet recompose with the
        // packs before the texts are read.
        idle()
        val shown = texts(screen())
        assertTrue(shown.containsAll(listOf("Donator packs:", "1 donator pack", "€2.29", "25 donator packs", "€49.99")))
        // Comparing indexes checks the order, not just that the entries are there: 1 pack comes
        // before 25 packs.
        assertTrue(shown.indexOf("1 donator pack") < shown.indexOf("25 donator packs"))
        // The subscriptions too, sorted by their first pricing phase.
        assertTrue(shown.indexOf("€3.99 per month") in 0 until shown.indexOf("€39.99 per year"))

        // The store's purchase screen is left without paying: nothing is confirmed or thanked for.
        tap(screen(), "5 donator packs")
        idle(1000)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        // Leaving the purchase screen without paying produces no toast and sends no
        // confirmDonation to the server.
        assertFalse(GameServer.received.contains("confirmDonation"))
    }

    @Test
    fun aPaidPurchaseIsConfirmedWithTheBackend() {
        val json = """{"orderId":"GPA.7","packageName":"${app.packageName}","productId":"five","purchaseTime":1700000000000,"purchaseState":0,"purchaseToken":"token-7","acknowledged":false}"""
        // SHA1withRSA over the exact JSON bytes, signed with the private key whose public half was
        // published in beforeLaunch.
        val signer = Signature.getInstance("SHA1withRSA").apply { initSign(keyPair.private); update(json.toByteArray()) }
        val purchase = Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP))
        // The billing stand-in never pays: the test hands the app the store's answer to a paid flow.
        val listener = activity.billingService.javaClass.getDeclaredField("purchasesUpdateListener")
            .apply { isAccessible = true }.get(activity.billingService) as PurchasesUpdatedListener
        // The store's OK answer is delivered straight to the private listener, as a paid flow
        // would deliver it.
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf(purchase))

        // Confirmation goes through the server asynchronously, so the thank-you toast is polled
        // for.
        awaitUntil("thanked") { ShadowToast.getTextOfLatestToast() == "Thank you for your purchase!" }
        val order = GameServer.account("player@example.org")!!["orders"].asJsonArray.single().asJsonObject
        assertEquals("GPA.7", order["orderId"].asString)
        assertEquals(2001, order["userId"].asInt)
        // priceAmountMicros is in millionths of the currency unit, so 10790000 is 10.79.
        assertEquals(10790000, order["priceAmountMicros"].asInt)
    }

    @Test
    fun theAdminPanelListsTheServersAndChangesTheServer() {
        showSheet(BottomModalSheetState.ADMIN)
        assertTrue(texts(screen()).contains("Admin Panel"))
        val model = screenModel<AdminViewModel>()
        // The panel fills asynchronously: the wait ends once more than one server is listed and a
        // server password has been stored.
        awaitUntil("servers listed") { model.serversList.value.size > 1 && ServerRepository(app).serverData.serverPass.isNotEmpty() }
        // The live server comes first, followed by the servers GameServer reports.
        assertEquals(listOf(AdminViewModel.LIVE_SERVER, "dev1", "dev2"), model.serversList.value)
        assertEquals("ZGV2OmRldnBhc3M=", ServerRepository(app).serverData.serverPass)

        model.changeServer("dev1")
        idle()
        // changeServer updates both the stored choice and the model's chosenServer state.
        assertEquals("dev1", ServerRepository(app).serverData.chosenServer)
        assertEquals("dev1", model.chosenServer.value)
    }

    @Test
    fun theSamsungInfoShowsOnceOnASamsungAndCanBeTurnedOff() {
        assertFalse(texts(screen()).contains("Samsung zoom issue"))
        // The manufacturer is set, then the screen is relaunched, so the sheet's check runs with
        // the new value.
        ShadowBuild.setManufacturer("samsung")
        activity = AppHost.launch() as GeneralActivity
        assertTrue(texts(screen()).contains("Samsung zoom issue"))
        // While the info sheet is up, the WebView and its children are hidden from accessibility
        // services.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, webView().importantForAccessibility)
        assertTrue(SystemRepository(app).samsungInfoFirstLunch)
        tap(screen(), "Don't show again")
        // Turning the sheet off is stored, so the next launch does not show it.
        assertTrue(SystemRepository(app).samsungInfoDisabled)
        activity = AppHost.launch() as GeneralActivity
        assertFalse(texts(screen()).contains("Samsung zoom issue"))
    }

    @Test
    fun theVoteDialogSendsFeedbackAndRateRunsThePlayReview() {
        val appViewModel = screenModel<AppViewModel>()
        val voting = VotingService(activity, appViewModel)
        idle(1000)
        // Finds the single VOTING toolbar item, clicks it, then idles so its dialog is shown.
        fun pressVote() = activity.browserViewModel!!.toolbarItems.value.single { it.type == ToolbarItems.VOTING }.onClick().also { idle(1000) }

        // The first button leads to the feedback dialog; after showSecondButton, the second press
        // leads to the rating dialog.
        voting.showFirstButton()
        pressVote()
        tap(dialog(), "Not bad")
        assertTrue(texts(dialog()).contains("How can we improve the app?"))
        appViewModel.onTornDialogFeedbackChanged("More gyms")
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        // Robolectric's package manager resolves no activity unless one is registered, so a mail
        // app is added for the mailto SENDTO intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "mail.app"; name = "Compose" }
        })
        tap(dialog(), "Send feedback")
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals("More gyms", sent.getStringExtra(Intent.EXTRA_TEXT))

        voting.showSecondButton()
        pressVote()
        tap(dialog(), "Rate now")
        // The review flow completed: the thanks, the button hidden, the rating kept.
        assertTrue(texts(dialog()).contains("Thank you for your rating!"))
        assertFalse(activity.browserViewModel!!.toolbarItems.value.single { it.type == ToolbarItems.VOTING }.isVisible)
        // After the review flow, the stored second choice is 3 and voting is marked cancelled.
        assertEquals(3, SystemRepository(app).read().secondChosenValue)
        assertTrue(SystemRepository(app).read().isCanceledVoting)
    }
}
