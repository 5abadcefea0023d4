package com.lanvaria.tornv2301860.widgets.data

/**
 * One entry of the user API "messages" object; msgId is the entry's key in that object.
 */
data class MessagesData(
    var msgId: Int,
    val ID: Int,
    val name: String,
    val type: String?,
    val title: String,
    val timestamp: Long,
    val read: Int,
    val seen: Int
)
