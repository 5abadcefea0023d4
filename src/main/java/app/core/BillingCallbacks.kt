/*
 * Receives Google Play Billing callbacks for a BillingManager and writes each result into the
 * manager's state. The kind value fixed at construction picks the branch in onQueryResult and
 * onPurchasesQueried. Consume results are stored on manager.pendingOrder before signInAndSubmit
 * runs. Query results are merged with the manager's backoff lists, followed by refreshActivity.
 * Updated purchases go one at a time to handlePurchase2.
 */
package app.core

import app.logging.AppLoggerHolder
import app.sync.SyncCallback
import app.util.ListUtils
import app.work.CallbackAdapter
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import io.sentry.Sentry

/**
 * Holds no state of its own; every callback reads or writes fields on manager.
 */
class BillingCallbacks(val manager: BillingManager, val kind: Int) {

    /**
     * Stores the consume result on the pending order and submits it.
     */
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            BillingManager.logBillingEvent("consumeProduct(): BillingResponseCode.OK")
            AppLoggerHolder.logger.log()
        } else {
            BillingManager.logBillingEvent("consumeProduct(): ${billingResult.responseCode} / ${billingResult.debugMessage}")
            Sentry.captureMessage("consumeProduct Issue")
            AppLoggerHolder.logger.log()
        }

        // Both fields are set before signInAndSubmit so the submission sees this result; on
        // success consumedError still takes whatever debugMessage holds.
        manager.pendingOrder.consumed =
            billingResult.responseCode == BillingClient.BillingResponseCode.OK
        manager.pendingOrder.consumedError = billingResult.debugMessage

        manager.signInAndSubmit()
    }

    /**
     * Merges a queried product list into the subscription (kind 2) or in-app products.
     */
    fun onQueryResult(billingResult: BillingResult, event: SyncCallback) {
        when (kind) {
            2 -> {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // A null data list sets subsProducts to null rather than keeping the old
                    // value; otherwise it becomes ListUtils.combine of secondBackoff and the list.
                    val list = event.data as List<Purchase>?
                    manager.subsProducts =
                        if (list != null) ListUtils.combine<Purchase>(
                            manager.secondBackoff,
                            list
                        ) else null
                    AppLoggerHolder.logger.log()
                    manager.refreshActivity()
                } else {
                    // On a non-OK code subsProducts keeps its old value and refreshActivity is not
                    // called.
                    AppLoggerHolder.logger.log()
                }
            }

            else -> {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // Same merge as the kind 2 branch but with firstBackoff; a non-OK code leaves
                    // inAppProducts unchanged and logs nothing.
                    manager.inAppProducts = (event.data as List<Purchase>?)?.let {
                        ListUtils.combine<Purchase>(
                            manager.firstBackoff, it
                        )
                    }
                    AppLoggerHolder.logger.log()
                    manager.shouldNotify = true
                    manager.refreshActivity()
                }
            }
        }
    }

    /**
     * Processes queried purchases as subscriptions (kind 4) or in-app purchases.
     */
    fun onPurchasesQueried(billingResult: BillingResult, purchaseList: List<Purchase>) {
        // billingResult is not checked, so the product type string passed on depends only on kind.
        when (kind) {
            4 -> BillingManager.processPurchases(manager, purchaseList, "subs")
            else -> BillingManager.processPurchases(manager, purchaseList, "inapp")
        }
    }

    /**
     * Handles updated purchases; purchases with state 4 are skipped.
     */
    fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        BillingManager.logBillingEvent("PurchasesUpdatedListener()")

        val responseCode = billingResult.responseCode
        if (responseCode == BillingResponseCode.OK && list != null) {
            for (purchase in list) {
                Sentry.configureScope(CallbackAdapter(purchase, 8))
                BillingManager.logBillingEvent("PurchasesUpdatedListener(): ${Gson().toJson(list)}")
                // purchaseState is read from c with a default of 1, so a purchase without that key
                // is still handled; only state 4 is skipped.
                if (purchase.c.optInt("purchaseState", 1) != 4) {
                    BillingManager.logBillingEvent("PurchasesUpdatedListener: before handlePurchase()")
                    manager.handlePurchase2(purchase)
                }
            }
            return
        }

        // An OK code with a null list also reaches this point and is logged as an error code.
        if (responseCode == BillingResponseCode.USER_CANCELED) {
            BillingManager.logBillingEvent("PurchasesUpdatedListener(): BillingResponseCode.USER_CANCELED ")
        } else {
            BillingManager.logBillingEvent("PurchasesUpdatedListener(): error code: $responseCode")
        }
    }
}
