/*
 * Holds one decoded API response as a serializable model; each field defaults to null, so a
 * section absent from the JSON stays null, while log, events and messages keep their raw JSON.
 */
package com.lanvaria.tornv2301860.widgets.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only the bar fields and last_action are var, so they can be replaced after decoding.
 */
@Serializable
data class TornApiData(
    val status: Status? = null,
    val cooldowns: Cooldowns? = null,
    val icons: Map<String, String>? = null,
    val notifications: Notifications? = null,

    // Stats
    var happy: Bar? = null,
    var life: Bar? = null,
    var energy: Bar? = null,
    var nerve: Bar? = null,

    // Chain
    var chain: Bar? = null,

    // Last action
    var last_action: LastAction? = null,

    // Raw JSON sections
    val log: JsonElement? = null,
    val events: JsonElement? = null,
    val messages: JsonElement? = null,
)
