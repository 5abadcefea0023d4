package com.lanvaria.tornv2301860.data

/** What became of one purchase: sent to the backend, acknowledged, consumed, with the errors. */
data class OrderDataObject(
    var orderId: String = "",
    var productId: String = "",
    var sentToBackend: Boolean = false,
    var sentToBackendError: String? = "",
    var acknowledged: Boolean = false,
    var acknowledgedError: String = "",
    var consumed: Boolean = false,
    var consumedError: String = "",
    var purchaseToken: String = "",
)
