/*
 * Stand-in for the Play Billing client's request parameters (see BillingClient.kt): the builders
 * the app calls, each keeping what it is given.
 */
package com.android.billingclient.api

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = ""
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = apply { type = productType }
            /**
             * This builds with empty strings when no id or type was set; the Play Billing builder
             * throws instead.
             */
            fun build() = Product(id, type)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var products = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { products = productList }
        /**
         * An empty product list is accepted here; the Play Billing builder rejects it.
         */
        fun build() = QueryProductDetailsParams(products)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails?, val offerToken: String?) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            private var token: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }
            fun setOfferToken(offerToken: String) = apply { token = offerToken }
            /**
             * This builds with null product details when none were set; the Play Billing builder
             * requires them.
             */
            fun build() = ProductDetailsParams(details, token)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = apply { list = productDetailsParamsList }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** The purchase token that acknowledging and consuming name (one builder serves both). */
open class PurchaseTokenParams internal constructor(val purchaseToken: String)

class AcknowledgePurchaseParams private constructor(purchaseToken: String) : PurchaseTokenParams(purchaseToken) {
    companion object {
        @JvmStatic
        fun newBuilder() = TokenBuilder(::AcknowledgePurchaseParams)
    }
}

class ConsumeParams private constructor(purchaseToken: String) : PurchaseTokenParams(purchaseToken) {
    companion object {
        @JvmStatic
        fun newBuilder() = TokenBuilder(::ConsumeParams)
    }
}

class TokenBuilder<T : PurchaseTokenParams> internal constructor(private val make: (String) -> T) {
    private var token = ""
    fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
    /**
     * An unset token builds as an empty string; the Play Billing builder throws instead.
     */
    fun build() = make(token)
}
