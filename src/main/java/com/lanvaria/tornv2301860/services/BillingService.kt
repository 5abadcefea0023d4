/*
 * Runs the Google Play Billing flow for one-time products and subscriptions, from connecting and
 * loading prices to sending each purchase to the backend. After the client connects, the product
 * details for both lists are loaded. Purchases the user already owns are then queried and passed
 * to handlePurchase, along with new ones from the update listener. Each valid purchase is posted
 * through publish, which retries on failure and, on success, consumes or acknowledges it, logs
 * analytics and broadcasts a redirect script. triesCount, published and orderDataObject are single
 * fields shared by every purchase in flight, and orderDataObject is saved through FirebaseService
 * after each step.
 */
package com.lanvaria.tornv2301860.services

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import com.android.billingclient.api.QueryPurchasesParams
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.lanvaria.tornv2301860.data.OrderDataObject
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.repositories.BillingRepository
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.utils.Utils

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Comparator
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import kotlin.math.min

/**
 * Holds the activity only through a weak reference and keeps its application context, so the
 * service does not hold on to a finished activity; only the main screen (GeneralActivity) is told
 * when the products are loaded. The billing connection starts from the constructor.
 */
class BillingService(activity: Context) {

    private val context: Context
    private val activityRef: WeakReference<GeneralActivity> = WeakReference(activity as? GeneralActivity)
    /**
     * In-app product ids. handlePurchase, continuePurchaseProcess and acknowledgePurchase also use
     * them as substrings to decide whether a purchase is consumable, so an id such as "twentyfive"
     * matches both "twenty" and "five".
     */
    private val productsSkuList: List<String> = listOf("one", "two", "three", "five", "ten", "fifteen", "twenty", "twentyfive")
    /**
     * Subscription ids, matched by substring in the same way to decide whether a purchase is
     * acknowledged rather than consumed.
     */
    private val subscriptionsSkuList: List<String> = listOf("monthly", "annually")
    /**
     * Filled and sorted by price in prepareProductsSkuDetailsList, and stays null until that query
     * answers.
     */
    @JvmField
    var productsDetailsList: List<ProductDetails>? = null
    @JvmField
    var subscriptionsDetailsList: List<ProductDetails>? = null

    private val billingRepository = BillingRepository()
    /**
     * Delay before the next reconnect attempt. It doubles after each disconnect up to 900000 ms
     * (15 × 60000).
     */
    private var reconnectMilliseconds = 1000L
    /**
     * Number of delayed publish retries for the current purchase. handlePurchase resets it to 0
     * and startPostDelay increments it. publish reads it to choose the retry delay or to give up.
     */
    private var triesCount = 0
    /**
     * Whether the backend accepted the last publish. preparePurchaseDataObject copies it into the
     * order record.
     */
    private var published = false
    /**
     * Its tasks only post to handlerPublish, so the delayed publish itself runs on the main
     * looper.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()
    private val firebaseService: FirebaseService
    /**
     * The one order record for the purchase being handled. It is replaced by
     * preparePurchaseDataObject, and updateOrderDataObject saves it after each result.
     */
    private var orderDataObject = OrderDataObject()
    private var subsInit = false
    private var productsInit = false
    private var firebaseAnalytics: FirebaseAnalytics

    companion object {
        /**
         * All handlers here use the main looper and live in the companion, so every instance
         * shares them.
         */
        private val handler = Handler(Looper.getMainLooper())
        private val handlerStartUp = Handler(Looper.getMainLooper())
        private val handlerPublish = Handler(Looper.getMainLooper())
        private const val TAG = "BillingService"

        const val SCRIPT = "script"
        const val STANDARD = "standard"

        const val SUB_ANNUAL = "annually"
        const val SUB_MONTHLY = "monthly"

    }

    /**
     * Receives results of purchase flows launched by runBillingProcess. Only purchases in the
     * PURCHASED state go on to handlePurchase, so pending purchases are only recorded in
     * breadcrumbs here.
     */
    private val purchasesUpdateListener: PurchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult: BillingResult, purchases: MutableList<Purchase>? ->
            setBreadcrumbs("PurchasesUpdatedListener()")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

                for (purchase in purchases) {
                    // Tags the Sentry scope with this order before handling it, so later
                    // breadcrumbs and reports carry its id, product and token.
                    configureScope(purchase)
                    setBreadcrumbs("PurchasesUpdatedListener(): ${Gson().toJson(purchases)}" )
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        setBreadcrumbs("PurchasesUpdatedListener: before handlePurchase()")
                        handlePurchase(purchase)
                    }
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                setBreadcrumbs("PurchasesUpdatedListener(): BillingResponseCode.USER_CANCELED ")
            } else {
                setBreadcrumbs("PurchasesUpdatedListener(): error code: ${billingResult.responseCode}")
            }


        }

    private var billingClient: BillingClient

    init {
        context = activity.applicationContext
        firebaseService = FirebaseService(context)

        firebaseAnalytics = FirebaseAnalytics.getInstance(context)

        // Pending purchases are enabled, and purchasesUpdateListener is already set by this point
        // because property initializers run in declaration order before this block.
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdateListener)
            .enablePendingPurchases()
            .build()
        // billingClient must be assigned first, because the connection callbacks use it to query
        // products and purchases.
        initBilling()

        // The analytics user id is read from the user repository as it stands at construction
        // time.
        firebaseAnalytics.setUserId(UserRepository(activity).id.toString())
    }
    /**
     * Connects the billing client. When the connection is OK, it starts four async queries whose
     * callbacks may finish in any order. Any other setup result is only recorded in breadcrumbs.
     */
    private fun initBilling() {
        val billingClientStateListener = object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {

                setBreadcrumbs("onBillingSetupFinished()" )

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    // Loads the product details first, because publish and logPurchaseEvent later
                    // look up prices in these lists.
                    prepareProductsSkuDetailsList()
                    prepareSubscriptionsSkuDetailsList()

                    val paramsSubs = QueryPurchasesParams.newBuilder()
                        .setProductType(ProductType.SUBS)
                        .build()
                    // The result code is ignored. Whatever list comes back goes to runAfterStart,
                    // so owned purchases left unfinished in an earlier session are handled again.
                    billingClient.queryPurchasesAsync(paramsSubs) { _, purchaseList ->
                        runAfterStart(purchaseList, ProductType.SUBS)
                    }

                    val paramsInApp = QueryPurchasesParams.newBuilder()
                        .setProductType(ProductType.INAPP)
                        .build()

                    billingClient.queryPurchasesAsync(paramsInApp) { _, purchaseList ->
                        runAfterStart(purchaseList, ProductType.INAPP)
                    }

                }

            }

            override fun onBillingServiceDisconnected() {
                setBreadcrumbs("onBillingServiceDisconnected()")
                // Schedules a reconnect on the main looper using the current delay, then doubles
                // the delay for next time, e.g. 1000, 2000, 4000 ms… until it reaches 900000 ms.
                handler.postDelayed({
                    initBilling()
                }, reconnectMilliseconds)
                reconnectMilliseconds = min(reconnectMilliseconds * 2, 15 * 60000L)
            }
        }
        billingClient.startConnection(billingClientStateListener)

    }

    /**
     * Tells the activity that initialization is done once the in-app details have loaded. The
     * subscription flag is only logged, and nothing happens if the activity has been collected.
     */
    private fun checkInitialization() {
        Log.d(TAG, "checkInitialization: $subsInit / $productsInit")
        if (productsInit) {
            activityRef.get()?.updateDonatorInitializationsValue(true)
        }
    }

    /**
     * Subscriptions are handled only while unacknowledged. Every returned in-app purchase is
     * handled, because an in-app purchase is consumed only at the end of the flow.
     */
    private fun runAfterStart(subscribablePurchases: List<Purchase>, productType: String) {
        if (subscribablePurchases.isNotEmpty()) {
            for (purchase in subscribablePurchases) {
                if (ProductType.SUBS == productType && !purchase.isAcknowledged) {
                    handlePurchase(purchase)
                }
                if (ProductType.INAPP == productType) {
                    handlePurchase(purchase)
                }
            }
        }
    }

    /**
     * Drops purchases whose signature BillingRepository rejects. An acknowledged one-time product
     * is consumed straight away without being sent again. Every other purchase resets the shared
     * retry state and starts publish.
     */
    private fun handlePurchase(purchase: Purchase) {
        setBreadcrumbs("handlePurchase()")
        if (billingRepository.isSignatureValid(purchase)) {
            preparePurchaseDataObject(purchase)
            if (purchase.isAcknowledged) {
                // Only the first product id of the purchase is checked, by substring against the
                // in-app list.
                if (productsSkuList.any { purchase.products.first().contains(it) }) {
                    consumeProduct(purchase)
                } else {
                    triesCount = 0
                    published = false
                    publish(purchase)
                }

            } else {
                triesCount = 0
                published = false
                publish(purchase)
            }
            Log.d(TAG, "handlePurchase: \n${Gson().toJson(purchase)}")
        }
    }

    /**
     * Schedules one more publish after minMilliseconds (1500 by default). triesCount is
     * incremented only when the delayed task runs, not when it is scheduled.
     */
    private fun startPostDelay(purchase: Purchase, minMilliseconds: Long = 1500) {
        setBreadcrumbs("startPostDelay()")
        executor.execute {
            handlerPublish.postDelayed({
                triesCount += 1
                setBreadcrumbs("startPostDelay(): triesCount: $triesCount" )
                Log.d(TAG, "startPostDelay(): triesCount: $triesCount")
                publish(purchase)
            }, minMilliseconds)
        }
    }

    /**
     * Runs after the backend confirms a purchase. One-time products are consumed and subscriptions
     * acknowledged, both asynchronously. The order record is therefore saved once here and again
     * in each of those callbacks.
     */
    private fun continuePurchaseProcess(purchase: Purchase) {
        setBreadcrumbs("continuePurchaseProcess()" )
        if (productsSkuList.any { purchase.products.first().contains(it) }) {
            consumeProduct(purchase)
        }
        if (subscriptionsSkuList.any { purchase.products.first().contains(it) }) {
            acknowledgePurchase(purchase)
        }
        Sentry.captureMessage("Billing complete")
        logPurchaseEvent(purchase)
        updateOrderDataObject()
        // Only the first product id is used to choose the redirect script.
        redirectAfterPurchase(purchase.products.first().toString())
        // Toasts are posted to the main looper because this may run on a callback thread.
        Handler(Looper.getMainLooper()).post {
            Utils.showToast(context, "Thank you for your purchase!")
        }

        closeDonatorBottomSheetFragment()

    }

    /**
     * Final step after all publish retries have failed. The user is told, and a Crashlytics
     * exception is recorded. The purchase is neither consumed nor acknowledged here.
     */
    private fun cancelPurchaseProcess() {
        setBreadcrumbs("cancelPurchaseProcess()" )
        Handler(Looper.getMainLooper()).post {
            Utils.showToast(context, "Sorry, something went wrong with your purchase")
        }
        Firebase.crashlytics.recordException(Exception("Purchase sending failed"))
        closeDonatorBottomSheetFragment()
    }

    /**
     * Sends the purchase to the backend. Only HTTP 200 counts as success. Retry trace: tries 0–9
     * fail and are retried after 1.5 s, with a toast from try 5. Tries 10–12 are retried after 60
     * s. A failure at try 13 cancels, so there are 14 sends in total.
     */
    private fun publish(purchase: Purchase) {
        val data = prepareMessagePayload(purchase, getSkuDetails(purchase))
        Log.d(TAG, "publish: prepareMessagePayload ${Gson().toJson(data)}")
        // Rebuilding the order record here means each attempt starts a fresh record before the
        // backend result is written into it.
        preparePurchaseDataObject(purchase)

        APIService(context).sendPurchaseData(data) { body, result ->
            orderDataObject.sentToBackend = result == 200
            orderDataObject.sentToBackendError = body
            if (result == 200) {
                published = true
                continuePurchaseProcess(purchase)
            } else {
                published = false
                if (triesCount < 10) {
                    if (triesCount > 4) {
                        Handler(Looper.getMainLooper()).post {
                            Utils.showToast(context, "We are processing your purchase!")
                        }
                    }
                    startPostDelay(purchase)
                } else if (triesCount < 13) {
                    startPostDelay(purchase, 60000)
                } else {
                    cancelPurchaseProcess()
                }
            }
        }

    }

    /**
     * Builds the backend payload from the purchase, the stored user and the matching product
     * details. When no details are found, micros is null and the price and currency hold the text
     * "null", because toString() on a null gives that string.
     */
    private fun prepareMessagePayload(purchase: Purchase, skuDetails: ProductDetails?): HashMap<String, Any?> {

        val userData = UserRepository(context).read()

        val price: String?
        val micros: Long?
        val currencyCode: String?

        if (skuDetails?.productType == "subs") {
            // For subscriptions, the price comes from the first pricing phase of the first offer.
            val subscriptionOfferDetails = skuDetails.subscriptionOfferDetails?.first()
            val pricingPhase = subscriptionOfferDetails?.pricingPhases?.pricingPhaseList?.first()

            price = pricingPhase?.formattedPrice.toString()
            micros = pricingPhase?.priceAmountMicros
            currencyCode = pricingPhase?.priceCurrencyCode.toString()
        } else {
            price = skuDetails?.oneTimePurchaseOfferDetails?.formattedPrice.toString()
            micros = skuDetails?.oneTimePurchaseOfferDetails?.priceAmountMicros
            currencyCode = skuDetails?.oneTimePurchaseOfferDetails?.priceCurrencyCode.toString()
        }

        // Only the first product id of the purchase is sent.
        return hashMapOf(
            "orderId" to purchase.orderId,
            "packageName" to purchase.packageName,
            "productId" to purchase.products.first(),
            "purchaseTime" to purchase.purchaseTime,
            "purchaseState" to purchase.purchaseState,
            "purchaseToken" to purchase.purchaseToken,
            "acknowledged" to purchase.isAcknowledged,
            "userId" to userData.id,
            "userEmail" to userData.email,
            "price" to price,
            "priceAmountMicros" to micros,
            "priceCurrencyCode" to currencyCode,
            "appCode" to 2254
        )
    }

    /**
     * Acknowledges by purchase token. On OK it also consumes the purchase if its id matches the
     * in-app list. The acknowledged flag and debug message are written to the order record and
     * saved whatever the result.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        setBreadcrumbs("acknowledgePurchase()" )
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
        billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                setBreadcrumbs("acknowledgePurchase(): BillingResponseCode.OK" )
                Log.d(TAG, "isAcknowledged: | ${purchase.products.first()} | BillingResponseCode.OK $billingResult")
                if (productsSkuList.any { purchase.products.first().contains(it) }) {
                    consumeProduct(purchase)
                }
            } else {
                setBreadcrumbs("acknowledgePurchase(): ${billingResult.responseCode} / ${billingResult.debugMessage}")
                Sentry.captureMessage("acknowledgePurchase Issue")
                Log.d(
                    TAG,
                    "isAcknowledged: ${purchase.products.first()} BillingResponseCode NOT OK ${billingResult.responseCode} / ${billingResult.debugMessage}"
                )
            }
            // True only when the response code is OK.
            orderDataObject.acknowledged = !(billingResult.responseCode != BillingClient.BillingResponseCode.OK)
            orderDataObject.acknowledgedError = billingResult.debugMessage
            updateOrderDataObject()
        }
    }

    /**
     * Finds the loaded details for the first product id, checking subscriptions before in-app
     * products. It returns null if the id matches neither list, if the list is still null, or if
     * no entry matches exactly.
     */
    private fun getSkuDetails(purchase: Purchase): ProductDetails? {
        val skuId = purchase.products.first()
        if (subscriptionsSkuList.any { skuId.contains(it) }) {
            return subscriptionsDetailsList?.firstOrNull { it.productId == skuId }
        }
        if (productsSkuList.any { skuId.contains(it) }) {
            return productsDetailsList?.firstOrNull { skuId == it.productId }
        }
        return null
    }

    /**
     * Consumes by purchase token so the same in-app product can be bought again. The outcome and
     * debug message are saved to the order record.
     */
    private fun consumeProduct(purchase: Purchase) {
        setBreadcrumbs("consumeProduct()" )
        val consumeParams: ConsumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        billingClient.consumeAsync(consumeParams) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                setBreadcrumbs("consumeProduct(): BillingResponseCode.OK" )
                Log.d(TAG, "onConsumeResponse: BillingResponseCode.OK")
            } else {
                setBreadcrumbs("consumeProduct(): ${billingResult.responseCode} / ${billingResult.debugMessage}")
                Sentry.captureMessage("consumeProduct Issue")
                Log.d(
                    TAG,
                    "onConsumeResponse: ${billingResult.responseCode} / ${billingResult.debugMessage}"
                )
            }
            orderDataObject.consumed = billingResult.responseCode == BillingClient.BillingResponseCode.OK
            orderDataObject.consumedError = billingResult.debugMessage
            updateOrderDataObject()
        }

    }

    /**
     * Asks for in-app details of every id in productsSkuList. The callback ignores the result code
     * and stores whatever list is returned.
     */
    private fun prepareProductsSkuDetailsList() {
        val productList = ArrayList<Product>()
        for (product in productsSkuList) {
            productList.add(
                Product.newBuilder().setProductId(product).setProductType(ProductType.INAPP).build()
            )
        }

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(productList).build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { _, productDetailsList ->
            productsDetailsList = productDetailsList
            // Sorts the same list object the field now points to, so productsDetailsList ends up
            // in ascending price order.
            Collections.sort(productDetailsList, productComparator)
            Log.d(TAG, "prepareProductsSkuDetailsList: ")
            productsInit = true
            checkInitialization()
        }

    }

    /**
     * Same as the in-app query, but for subscription ids with product type SUBS.
     */
    private fun prepareSubscriptionsSkuDetailsList() {
        val productList = ArrayList<Product>()
        for (product in subscriptionsSkuList) {
            productList.add(
                Product.newBuilder().setProductId(product).setProductType(ProductType.SUBS).build()
            )
        }

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(productList).build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { _, productDetailsList ->
            subscriptionsDetailsList = productDetailsList
            Collections.sort(productDetailsList, productComparator)
            Log.d(TAG, "prepareSubscriptionsSkuDetailsList: ")
            subsInit = true
            checkInitialization()
        }

    }


    /**
     * Orders product details by price in micros (a subscription's first pricing phase), smallest
     * first, e.g. 990000 before 4990000.
     */
    private val productComparator =
        Comparator<ProductDetails> { productDetail1, productDetail2 ->
            if (priceMicros(productDetail1) > priceMicros(productDetail2)) {
                1
            } else if (priceMicros(productDetail1) < priceMicros(productDetail2)) {
                -1
            } else {
                0
            }
        }

    private fun priceMicros(product: ProductDetails): Long =
        product.oneTimePurchaseOfferDetails?.priceAmountMicros
            ?: product.subscriptionOfferDetails?.first()?.pricingPhases?.pricingPhaseList?.first()?.priceAmountMicros!!

    /**
     * Starts the Play purchase screen for one product from the given activity. The result arrives
     * later in purchasesUpdateListener, and the returned BillingResult only reports whether the
     * launch started.
     */
    fun runBillingProcess(activity: Activity, productDetails: ProductDetails): BillingResult {
        setBreadcrumbs("runBillingProcess()")
        val productDetailsParamsList = listOf(
            if (productDetails.productType == ProductType.SUBS) {
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    // The offer token is taken from the first subscription offer of the product.
                    .setOfferToken(productDetails.subscriptionOfferDetails?.first()?.offerToken!!)
                    .build()
            } else {
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            }
        )

        val billingFlowParams =
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

        return billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * Looks up loaded details by exact product id within the list for the given type. Any other
     * type, including null, gives null.
     */
    fun findProductDetailsBySku(sku: String, productType: String?): ProductDetails? {
        return when (productType) {
            BillingClient.ProductType.INAPP -> {
                getSkuDetails(sku, productsDetailsList)
            }
            BillingClient.ProductType.SUBS -> {
                getSkuDetails(sku, subscriptionsDetailsList)
            }
            else -> {
                null
            }
        }
    }

    /**
     * Expects the list to be loaded already, because it dereferences it with !!. It returns the
     * first exact id match, or null.
     */
    private fun getSkuDetails(
        productId: String,
        productDetailsList: List<ProductDetails>?,
    ): ProductDetails? {
        for (detail in productDetailsList!!) {
            if (detail.productId == productId) {
                return detail
            }
        }
        return null
    }

    private fun closeDonatorBottomSheetFragment() {
        setBreadcrumbs("closeDonatorBottomSheetFragment()")
    }

    /**
     * Sends a local broadcast carrying a script chosen by exact product id. Subscriptions pass
     * only a type, while one-time products pass STANDARD and a pack count. An unknown id still
     * sends the intent, but with no script extra.
     */
    private fun redirectAfterPurchase(sku: String) {
        setBreadcrumbs("redirectAfterPurchase(): $sku")
        val redirectIntent =
            Intent("intent_action_redirect_after_donator_product_purchase")
        when (sku) {
            SUB_ANNUAL -> {
                redirectIntent.putExtra(
                    SCRIPT,
                    getDonatorInlineScript("annual", "")
                )
            }

            SUB_MONTHLY -> {
                redirectIntent.putExtra(
                    SCRIPT,
                    getDonatorInlineScript("monthly", "")
                )
            }

            "one" -> {
                redirectIntent.putExtra(
                    SCRIPT,
                    getDonatorInlineScript(STANDARD, "1")
                )
            }
            "two" -> {
                redirectIntent.putExtra(
                    SCRIPT,
                    getDonatorInlineScript(STANDARD, "2")
                )
            }
            "three" -> {
                redirectIntent.putExtra(
                    SCRIPT,
                    getDonatorInlineScript(STANDARD, "3")
                )
            }
            "five" -> {
                redirectIntent.putExtra(
                    SCRIPT,
                    getDonatorInlineScript(STANDARD, "5")
                )
            }
            "ten" -> {
                redirectIntent.putExtra(
                    SCRIPT,
                    getDonatorInlineScript(STANDARD, "10")
                )
            }
            "fifteen" -> {
                redirectIntent.putExtra(
                    SCRIPT,
                    getDonatorInlineScript(STANDARD, "15")
                )
            }
            "twenty" -> {
                redirectIntent.putExtra(
                    SCRIPT,
                    getDonatorInlineScript(STANDARD, "20")
                )
            }
            "twentyfive" -> {
                redirectIntent.putExtra(
                    SCRIPT,
                    getDonatorInlineScript(STANDARD, "25")
                )
            }
            else -> {
            }
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(redirectIntent)
    }

    /**
     * Returns a javascript: URL that calls $.cookie to store cookie 'd' with the URI-encoded JSON
     * {t, p}, where p is set only when packs is non-empty. The cookie expires 3600000 ms (one
     * hour) later.
     */
    private fun getDonatorInlineScript(type: String, packs: String): String {
        return "javascript:" +
                "(" +
                "function() {" +
                " var data = {" +
                "   t: '$type'" +
                "};" +
                "if ('$packs') {" +
                "   data.p = '$packs';" +
                "}" +
                "$.cookie('d', encodeURI(JSON.stringify(data)), {" +
                "   expires: new Date(new Date().getTime() + 3600000)" +
                "});" +
                "})()"
    }

    /**
     * Writes the same message as a Sentry INFO breadcrumb and to the Crashlytics log, so both
     * reports show the billing steps in order.
     */
    private fun setBreadcrumbs(msg: String) {
        val item = Breadcrumb()
        item.category = TAG
        item.message = msg
        item.level = SentryLevel.INFO
        Sentry.addBreadcrumb(item)
        Firebase.crashlytics.log(msg)
    }

    /**
     * Attaches the whole purchase and its order id, first product and token to the Sentry scope.
     * orderId is dereferenced with !!.
     */
    private fun configureScope(purchase: Purchase) {
        Sentry.configureScope { scope ->
            scope.setContexts("Order", purchase)
            scope.setExtra("Order ID", purchase.orderId!! )
            scope.setExtra("Order SKU", purchase.products.first() )
            scope.setExtra("Order TOKEN", purchase.purchaseToken )
        }
    }

    /**
     * Replaces the shared order record with one built from the purchase and the current published
     * flag, with empty error texts. It is called from handlePurchase and on every publish attempt.
     */
    private fun preparePurchaseDataObject(purchase: Purchase) {

        orderDataObject = OrderDataObject(
            purchase.orderId!!,
            purchase.products.first(),
            published,
            "",
            purchase.isAcknowledged,
            "",
            purchase.isAcknowledged,
            "",
            purchase.purchaseToken,
        )
    }

    /**
     * Saves the current order record through FirebaseService. Callers run it after each change
     * they want stored.
     */
    private fun updateOrderDataObject() {
        firebaseService.setOrderDataObject(orderDataObject)
    }

    /**
     * Logs a Firebase purchase event using the same price lookup as prepareMessagePayload, with
     * one item of quantity 1.
     */
    private fun logPurchaseEvent(purchase: Purchase) {
        val skuDetails = getSkuDetails(purchase)
        val currency: String
        val value: Long?
        if (skuDetails?.productType == "subs") {
            val pricingPhase = skuDetails.subscriptionOfferDetails?.first()?.pricingPhases?.pricingPhaseList?.first()
            value = pricingPhase?.priceAmountMicros
            currency = pricingPhase?.priceCurrencyCode.toString()
        } else {
            value = skuDetails?.oneTimePurchaseOfferDetails?.priceAmountMicros
            currency = skuDetails?.oneTimePurchaseOfferDetails?.priceCurrencyCode.toString()
        }

        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency)
        // Micros are turned into currency units by dividing by 1000000, e.g. 4990000 becomes 4.99.
        params.putDouble(FirebaseAnalytics.Param.VALUE, value?.toDouble()?.div(1000000.0)!!)
        params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, purchase.orderId)

        //bundle for each item
        val item = Bundle()
        item.putString(FirebaseAnalytics.Param.ITEM_ID, skuDetails?.productId)
        item.putString(FirebaseAnalytics.Param.ITEM_NAME, skuDetails?.title)
        item.putDouble(FirebaseAnalytics.Param.PRICE, value!!.div(1000000.0))
        item.putString(FirebaseAnalytics.Param.CURRENCY, currency)
        item.putLong(FirebaseAnalytics.Param.QUANTITY, 1)

        // The item bundle is added as its string form, not as a parcelable list.
        params.putString(FirebaseAnalytics.Param.ITEMS, item.toString())

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params)
    }


}
