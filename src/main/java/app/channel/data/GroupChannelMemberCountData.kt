/*
 * Holds a member-count payload with its channel URL and timestamp.
 */
package app.channel.data

import com.google.gson.JsonObject

data class GroupChannelMemberCountData(
    val obj: JsonObject,
    val channelUrl: String,
    val ts: Long
)
