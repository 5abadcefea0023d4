package com.lanvaria.tornv2301860.widgets.data

import kotlinx.serialization.Serializable

/**
 * Unread counters of the user API "notifications" selection.
 */
@Serializable
data class Notifications(
    val messages: Int = 0,
    val events: Int = 0,
    val awards: Int? = null,
    val competition: Int? = null
)
