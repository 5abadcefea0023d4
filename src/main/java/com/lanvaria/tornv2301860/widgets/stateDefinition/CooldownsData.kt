/*
 * Serializable wrapper that nests Cooldowns under a single cooldowns property, so encoded forms
 * hold them under that key.
 */
package com.lanvaria.tornv2301860.widgets.stateDefinition

import kotlinx.serialization.Serializable

@Serializable
data class CooldownsData(
    val cooldowns: Cooldowns
)
