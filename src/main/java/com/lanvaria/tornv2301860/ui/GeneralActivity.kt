package com.lanvaria.tornv2301860.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavHostController
import com.lanvaria.tornv2301860.adapters.BrowserPagerAdapter
import com.lanvaria.tornv2301860.data.NotificationObject
import com.lanvaria.tornv2301860.data.RedirectObject
import com.lanvaria.tornv2301860.data.TabData
import com.lanvaria.tornv2301860.model.AuthViewModel
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.model.GeneralActivityEvents
import com.lanvaria.tornv2301860.model.GeneralViewModel
import com.lanvaria.tornv2301860.services.BillingService
import com.lanvaria.tornv2301860.services.TimeUsageService
import com.lanvaria.tornv2301860.ui.screens.GeneralScreen
import com.lanvaria.tornv2301860.ui.theme.TornTheme
import com.lanvaria.tornv2301860.utils.RedirectUtil
import com.lanvaria.tornv2301860.utils.Utils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The main screen: the Compose navigation between the offline, auth and app routes. It holds what the
 * screens share with the browser tabs (the tab list and its pager adapter, the billing service) and
 * turns pushes broadcast while it runs into events of [GeneralViewModel]. The time it spends in front
 * is recorded for the usage tracking.
 */
class GeneralActivity : AppCompatActivity() {
    lateinit var generalViewModel: GeneralViewModel
    val tabList: ArrayList<TabData> = ArrayList()
    lateinit var browserPagerAdapter: BrowserPagerAdapter
    lateinit var billingService: BillingService
    var browserViewModel: BrowserViewModel? = null
        private set
    var authViewModel: AuthViewModel? = null

    private val _donatorInitializations = MutableStateFlow(false)
    val donatorInitializations: StateFlow<Boolean> = _donatorInitializations.asStateFlow()

    private val snackbarReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            generalViewModel.sendEvent(
                GeneralActivityEvents.NOTIFICATION,
                NotificationObject(
                    event = intent.getStringExtra("event") ?: "",
                    title = intent.getStringExtra("title") ?: "",
                    message = intent.getStringExtra("message") ?: "",
                ),
            )
        }
    }

    private val logoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getStringExtra("toast")?.let { Utils.showToast(context, it) }
            generalViewModel.sendEvent(GeneralActivityEvents.LOGOUT_WITHOUT_CONFIRMATION)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        generalViewModel = GeneralViewModel(applicationContext)
        browserPagerAdapter = BrowserPagerAdapter(this, tabList, generalViewModel.generalRedirectExtras)
        billingService = BillingService(this)
        redirectFromIntent()
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.registerReceiver(snackbarReceiver, IntentFilter("intent_action_notification_snackbar"))
        broadcastManager.registerReceiver(logoutReceiver, IntentFilter("intent_action_notification_logout"))
        setContent {
            TornTheme {
                GeneralScreen(this, generalViewModel.generalRedirectExtras, generalViewModel, browserPagerAdapter)
            }
        }
    }

    private val timeUsageService by lazy { TimeUsageService(applicationContext) }

    override fun onResume() {
        super.onResume()
        timeUsageService.onStart()
    }

    override fun onPause() {
        super.onPause()
        timeUsageService.onFinish()
    }

    /** The account picker of the older Google sign-in answers here; the auth screen's model takes it. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AuthViewModel.GOOGLE_SIGN_IN_REQUEST) {
            authViewModel?.onGoogleSignInResult(data)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        redirectFromIntent()
    }

    override fun onDestroy() {
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.unregisterReceiver(snackbarReceiver)
        broadcastManager.unregisterReceiver(logoutReceiver)
        super.onDestroy()
    }

    /** A page handed over by a link, a widget or a notification opens in the current tab. */
    private fun redirectFromIntent() {
        val url = RedirectUtil.extractRedirectUrl(this) ?: return
        generalViewModel.sendEvent(GeneralActivityEvents.REDIRECT, RedirectObject(destination = url))
    }

    /** Leaves the offline screen for the start route once the device is online again. */
    fun checkInternetConnection(navController: NavHostController) {
        val route = generalViewModel.getStartNavigationRoute().route
        if (route != Routes.AppNoInternet.route) {
            navController.navigate(route) {
                popUpTo(Routes.AppNoInternet.route) { inclusive = true }
            }
        }
    }

    fun setBrowserViewModel(browserViewModel: BrowserViewModel) {
        this.browserViewModel = browserViewModel
    }

    fun updateAuthViewModel(authViewModel: AuthViewModel) {
        this.authViewModel = authViewModel
    }

    fun updateActiveTab(position: Int) {
        browserViewModel?.updateSelectedTabIndex(position)
    }

    /** Starts the store's purchase of a donator pack or subscription picked in the donator sheet. */
    fun runBillingProcess(productDetails: com.android.billingclient.api.ProductDetails) {
        billingService.runBillingProcess(this, productDetails)
    }

    fun updateDonatorInitializationsValue(value: Boolean) {
        _donatorInitializations.value = value
    }
}
