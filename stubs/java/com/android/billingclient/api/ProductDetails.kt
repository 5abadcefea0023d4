/*
 * Stand-in for the Play Billing client's product details and purchases (see BillingClient.kt):
 * product details read from an entry of products.json, a purchase from the store's order JSON and
 * its signature. Only the members the app reads.
 */
package com.android.billingclient.api

import org.json.JSONArray
import org.json.JSONObject

class ProductDetails internal constructor(json: JSONObject) {
    val productId: String = json.getString("productId")
    val productType: String = json.getString("type")
    val title: String = json.getString("title")
    val oneTimePurchaseOfferDetails = json.optJSONObject("oneTimePurchaseOfferDetails")?.let { OneTimePurchaseOfferDetails(it) }
    val subscriptionOfferDetails = json.optJSONArray("subscriptionOfferDetails")?.let { list(it) { o -> SubscriptionOfferDetails(o) } }

    open class Price internal constructor(json: JSONObject) {
        val formattedPrice: String = json.getString("formattedPrice")
        val priceAmountMicros: Long = json.getLong("priceAmountMicros")
        val priceCurrencyCode: String = json.getString("priceCurrencyCode")
    }

    class OneTimePurchaseOfferDetails internal constructor(json: JSONObject) : Price(json)

    class PricingPhase internal constructor(json: JSONObject) : Price(json)

    class PricingPhases internal constructor(phases: JSONArray) {
        val pricingPhaseList = list(phases) { PricingPhase(it) }
    }

    class SubscriptionOfferDetails internal constructor(json: JSONObject) {
        val offerToken: String = json.getString("offerToken")
        val pricingPhases = PricingPhases(json.getJSONArray("pricingPhases"))
    }
}

private fun <T> list(array: JSONArray, item: (JSONObject) -> T) = (0 until array.length()).map { item(array.getJSONObject(it)) }

class Purchase(val originalJson: String, val signature: String) {
    @Transient private val json = JSONObject(originalJson)
    val orderId: String? = json.optString("orderId").ifEmpty { null }
    val packageName: String = json.optString("packageName")
    /**
     * Only "productId" is read, so a missing one throws; the Play Billing Purchase also reads a
     * "productIds" array.
     */
    val products: List<String> = listOf(json.getString("productId"))
    val purchaseTime: Long = json.optLong("purchaseTime")
    /**
     * Here only 0 means purchased, whereas the Play Billing Purchase treats only purchaseState 4
     * as pending.
     */
    val purchaseState = if (json.optInt("purchaseState") == 0) PurchaseState.PURCHASED else PurchaseState.PENDING
    val purchaseToken: String = json.getString("purchaseToken")
    val isAcknowledged: Boolean = json.optBoolean("acknowledged")

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}
