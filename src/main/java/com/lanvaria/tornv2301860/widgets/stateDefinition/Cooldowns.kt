/*
 * Serializable holder of three integer cooldown fields: drug, medical and booster.
 */
package com.lanvaria.tornv2301860.widgets.stateDefinition

import kotlinx.serialization.Serializable

@Serializable
data class Cooldowns(
    val drug: Int,
    val medical: Int,
    val booster: Int
)
