/*
 * Backs the donation screen. On creation it asks the server for the user's subscription state.
 * From the reply it fills the flows the screen observes: subscription products, one-off products,
 * and a phrase for the subscription type. When a product is tapped, the code checks the network
 * and then the device clock before it calls the injected runBillingProcess callback. If the clock
 * check fails, a dialog offers to open the system date settings. The BillingService lists are
 * expected to be loaded by the time the server reply arrives.
 */
package com.lanvaria.tornv2301860.model

import flow.FlowUtils

import com.android.billingclient.api.ProductDetails
import com.lyft.kronos.AndroidClockFactory
import com.lyft.kronos.KronosClock

import androidx.appcompat.app.AlertDialog

import logging.AppLogger

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings

import androidx.lifecycle.ViewModel

import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.ui.GeneralActivity

import io.sentry.Sentry

import java.util.Calendar

import com.lanvaria.tornv2301860.utils.Utils
import com.lanvaria.tornv2301860.services.APIService
import com.lanvaria.tornv2301860.services.BillingService

import org.json.JSONObject

import kotlin.math.abs

/**
 * Only runBillingProcess leads to a purchase from here. context supplies system services, toasts
 * and dialogs, while activity starts the external view intents.
 */
class DonatorModel(
    private val context: Context,
    private val billingService: BillingService,
    private val activity: GeneralActivity,
    private val runBillingProcess: (ProductDetails) -> Unit
) : ViewModel() {

    /**
     * Each model builds its own service, and the checkUserSubscriptions call in init is what
     * eventually drives onSubscriptionInfo.
     */
    private val apiService = APIService(context)
    /**
     * Supplies a time independent of the device clock, which isUserSystemTimeValid compares
     * against the local clock.
     */
    private val kronosClock: KronosClock = AndroidClockFactory.createKronosClock(context)

    /**
     * Subscription products to offer. The reply handler leaves this untouched for subscribers and
     * sets it to an empty list to hide the products.
     */
    private val _subscriptionList = FlowUtils.create<List<ProductDetails>>(mutableListOf())
    val subscriptionsList = FlowUtils.readOnly(_subscriptionList)

    private val _productsList = FlowUtils.create<List<ProductDetails>>(mutableListOf())
    val productsList = FlowUtils.readOnly(_productsList)

    private val _subText = FlowUtils.create("")
    val subText = FlowUtils.readOnly(_subText)

    /**
     * Every new model sends one subscription query, and the flows keep their initial values until
     * the reply callback runs.
     */
    init {
        apiService.checkUserSubscriptions(::onSubscriptionInfo)
    }

    /**
     * If response is null, every field read is null: type falls to "a", isSubscriber counts as
     * false and status matches no branch, so only the products list gets set.
     */
    private fun onSubscriptionInfo(response: JSONObject?, code: Int) {
        val isSubscriber = response?.getString("isSubscriber")
        val status = response?.getString("status")
        val type = response?.getString("type")
        val expiryTime = response?.getString("timestamp")
        val currentTime = response?.getString("server_timestamp")
        // Example: "annually" gives "an annual", "monthly" gives "a monthly", and any other or
        // missing type gives just "a".
        _subText.value = when (type) {
            "monthly" -> "a monthly"
            "annually" -> "an annual"
            else -> "a"
        }
        // Any status other than empty or Cancelled leaves the subscription list unchanged.
        if (!isSubscriber.toBoolean()) {
            // Customer is not a subscriber
            when (status) {
                "" -> {
                    // Show all subscription products
                    _subscriptionList.value = billingService.subscriptionsDetailsList!!
                }
                "Cancelled" -> {
                    /*
                    A cancelled subscription that has expired allows purchasing again,
                    one that is still running hides the subscription products.
                     */
                    if (!expiryTime.isNullOrEmpty()) {
                        // Both timestamps are compared as Int. Example: server 1000 with expiry
                        // 900 means the period has ended and the products show again, expiry 1100
                        // keeps them hidden, and equal values count as ended.
                        if (currentTime!!.toInt() >= expiryTime.toInt()) {
                            _subscriptionList.value = billingService.subscriptionsDetailsList!!
                        } else {
                            _subscriptionList.value = emptyList()
                        }
                    } else {
                        // No expiry time known, hide the subscription products
                        _subscriptionList.value = emptyList()
                    }
                }
            }
        }
        // Products are set for subscribers and non-subscribers alike. A failure here is reported
        // to Sentry and logged, and the products flow keeps its previous value.
        try {
            _productsList.value = billingService.productsDetailsList!!
        } catch (e: Exception) {
            Sentry.captureException(e)
            AppLogger.logError(e.message)
        }
    }

    /**
     * Without a validated internet connection a toast is shown; with a doubtful clock the date
     * dialog is shown; only when both checks pass does the purchase start.
     */
    fun onProductClick(product: ProductDetails) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = cm?.activeNetwork
        val capabilities = network?.let { cm?.getNetworkCapabilities(it) }
        // Both INTERNET and VALIDATED are required, so a network that has not passed the system
        // check counts as offline, and a missing service or network also gives false.
        val hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (hasInternet) {
            // Available internet
            if (isUserSystemTimeValid()) {
                runBillingProcess.invoke(product)
            } else {
                showSystemTimeAlert()
            }
        } else {
            // No internet connection
            Utils.showToast(context, context.getString(R.string.check_your_connection))
        }
    }

    /**
     * Returns true whenever the auto-time setting reads as anything other than "0", including when
     * it is unset.
     */
    private fun isUserSystemTimeValid(): Boolean {
        val autoTime = Settings.System.getString(context.contentResolver, Settings.Global.AUTO_TIME)
        if (autoTime == "0") {
            // Auto date is not active, let's check the difference between users local time and time using clock source
            val localTime = Calendar.getInstance().timeInMillis
            val clockTime = kronosClock.getCurrentTimeMs()
            // Example: a local clock 4 minutes ahead differs by 240000 ms, within the 300000 ms
            // limit, while 6 minutes gives 360000 ms and fails.
            return abs(localTime - clockTime) <= 5 * 60 * 1000L // date diff allowed is 5 minutes
        }
        return true
    }

    /**
     * The positive button leads to the system date settings, and the negative button only closes
     * the dialog.
     */
    private fun showSystemTimeAlert() {
        val builder =
            AlertDialog.Builder(context)
                .setTitle(R.string.wrong_date_title)
                .setMessage(R.string.wrong_date_settings)
                .setPositiveButton(
                    R.string.date_settings,
                    ::onDateSettingsClick
                )
                .setNegativeButton(R.string.ok, ::onAlertDismissClick)
        builder.create().show()
    }

    /**
     * dialog and which are required by the click-listener signature and are not read.
     */
    fun onDateSettingsClick(dialog: DialogInterface, which: Int) {
        val intent = Intent(Settings.ACTION_DATE_SETTINGS)
        context.startActivity(intent)
    }

    companion object {
        @JvmStatic
        fun onAlertDismissClick(dialog: DialogInterface, which: Int) {

        }
    }

    /** Opens a link of the donator sheet outside the app. */
    fun goToUrl(url: String) {
        // Hands url to any app that handles a view intent, started from the activity rather than
        // the context.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Opens the store's subscription management page for this app's package.
     */
    fun openSubscriptionSettings() {
        AppLogger.logInfo()
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/account/subscriptions?package=com.lanvaria.tornv2301860")
        )
        activity.startActivity(intent)
    }

}
