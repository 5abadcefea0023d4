package com.lanvaria.tornv2301860.widgets.data

/**
 * One entry of the user API "events" object; id is the entry's key in that object.
 */
data class EventsData(
    val timestamp: Long,
    val event: String,
    val seen: Int? = null
) {
    var id: String = ""
}
