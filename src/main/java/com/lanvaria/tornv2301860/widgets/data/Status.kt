/*
 * Immutable kotlinx-serializable record holding status text, state, color strings and one integer.
 */
package com.lanvaria.tornv2301860.widgets.data

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any key is missing.
 */
@Serializable
data class Status(
    val description: String,
    val details: String,
    val state: String,
    val color: String,
    val until: Int
)
