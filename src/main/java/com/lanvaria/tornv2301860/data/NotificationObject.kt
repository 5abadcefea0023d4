package com.lanvaria.tornv2301860.data

/** A push received while the app is open: its type, title and message. */
data class NotificationObject(
    var event: String = "",
    var title: String = "",
    var message: String = "",
    var notified: Boolean = false,
)
