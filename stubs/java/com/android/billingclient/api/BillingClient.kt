/*
 * Stand-in for the Play Billing client (com.android.billingclient:billing, which needs Google Play)
 * for this build: only what the app calls. It connects, answers product details from products.json
 * beside it, has no purchases to restore, and answers every purchase flow as cancelled by the user,
 * so nothing is ever paid. Answers are posted to the main thread, as the store's are.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val main = Handler(Looper.getMainLooper())
    private var ready = false

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates."))
    }

    /**
     * In this stub the connection always succeeds at once, and nothing ever calls
     * onBillingServiceDisconnected, unlike the Play client when the store's service drops.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        ready = true
        main.post { stateListener.onBillingSetupFinished(answer(BillingResponseCode.OK)) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) {
        val found = ArrayList(catalogue.filter { p -> params.productList.any { it.productId == p.productId && it.productType == p.productType } })
        // Only products listed in products.json come back, and ids not listed there are left out;
        // before startConnection, the list is empty and the code is SERVICE_DISCONNECTED.
        main.post { responseListener.onProductDetailsResponse(answer(BillingResponseCode.OK), if (ready) found else ArrayList()) }
    }

    /** Nothing was ever bought here, so there is nothing to restore. */
    fun queryPurchasesAsync(params: QueryPurchasesParams, responseListener: PurchasesResponseListener) {
        main.post { responseListener.onQueryPurchasesResponse(answer(BillingResponseCode.OK), ArrayList()) }
    }

    /** The purchase screen opens and the user leaves it without paying. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // No screen opens: once connected, the call returns OK and the listener then gets
        // USER_CANCELED with null purchases; before connecting, it returns SERVICE_DISCONNECTED
        // and the listener hears nothing.
        val launched = answer(BillingResponseCode.OK)
        if (launched.responseCode == BillingResponseCode.OK) {
            main.post { listener.onPurchasesUpdated(answer(BillingResponseCode.USER_CANCELED, "The user cancelled the purchase."), null) }
        }
        return launched
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        // The answer is ITEM_NOT_OWNED for any token, and consumeAsync below does the same.
        main.post { responseListener.onAcknowledgePurchaseResponse(answer(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has this token.")) }
    }

    fun consumeAsync(params: ConsumeParams, responseListener: ConsumeResponseListener) {
        main.post { responseListener.onConsumeResponse(answer(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has this token."), params.purchaseToken) }
    }

    private fun answer(code: Int, message: String = "") =
        if (ready) BillingResult(code, message) else BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.")

    companion object {
        /** The store's products for this app, read from products.json beside this class. */
        private val catalogue: List<ProductDetails> by lazy {
            val products = JSONObject(BillingClient::class.java.getResourceAsStream("products.json")!!.reader().readText()).getJSONArray("products")
            (0 until products.length()).map { ProductDetails(products.getJSONObject(it)) }
        }

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class BillingResult(val responseCode: Int, val debugMessage: String) {
    class Builder internal constructor() {
        private var code = BillingClient.BillingResponseCode.OK
        private var message = ""
        fun setResponseCode(responseCode: Int) = apply { code = responseCode }
        fun setDebugMessage(debugMessage: String) = apply { message = debugMessage }
        fun build() = BillingResult(code, message)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
