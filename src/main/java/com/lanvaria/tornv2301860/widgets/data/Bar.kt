/*
 * Serializable record pairing a bar's current value with its maximum.
 */
package com.lanvaria.tornv2301860.widgets.data

import kotlinx.serialization.Serializable

/**
 * Fields after maximum default to null, so decoded input may leave them out.
 */
@Serializable
data class Bar(
    val current: Int,
    val maximum: Int,
    val increment: Int? = null,
    val interval: Int? = null,
    val ticktime: Int? = null,
    val fulltime: Int? = null,
    val timeout: Int? = null,
    val modifier: Double? = null,
    val cooldown: Int? = null
)
