/*
 * Serializable holder of three required integer cooldown values: drug, medical and booster.
 */
package com.lanvaria.tornv2301860.widgets.data

import kotlinx.serialization.Serializable

@Serializable
data class Cooldowns(
    val drug: Int,
    val medical: Int,
    val booster: Int
)
