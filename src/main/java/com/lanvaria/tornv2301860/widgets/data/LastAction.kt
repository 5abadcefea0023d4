package com.lanvaria.tornv2301860.widgets.data

import kotlinx.serialization.Serializable

/**
 * The user API "last_action" object.
 */
@Serializable
data class LastAction(
    val status: String? = null,
    val timestamp: Long? = null,
    val relative: String? = null
)
