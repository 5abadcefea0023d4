/*
 * Serializable record pairing event text with a required Long timestamp.
 */
package com.lanvaria.tornv2301860.widgets.data

import kotlinx.serialization.Serializable

@Serializable
data class Event(
    val timestamp: Long,
    val event: String
)
