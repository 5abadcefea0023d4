/*
 * Holds an open channel's count payload, URL, timestamp and participant count.
 */
package app.channel.data

import com.google.gson.JsonObject

data class OpenChannelMemberCountData(
    val obj: JsonObject,
    val channelUrl: String,
    val ts: Long,
    val participantCount: Int
)
