/*
 * Builds a conversation record from a JSON object by reading each field through the jsonutil
 * helpers. Nested objects for channel, handoff and resolution are passed to those types' own JSON
 * constructors. The status string is mapped through `ConversationStatusResolver`. Most fields are
 * nullable and stay null when their key yields nothing.
 */
package conversation

import com.google.gson.JsonObject
import exception.MalformedDataException
import jsonutil.getIntOrNull
import jsonutil.getJsonObject
import jsonutil.getJsonObjectOrDefault
import jsonutil.getList
import jsonutil.getLongOrNull
import jsonutil.getStringOrNull
import jsonutil.getStringOrThrow

data class ConversationImpl(
    val id: Int,
    val status: ConversationStatus,
    val channelInfo: ConversationChannelInfo,
    val csat: Int?,
    val csatReason: String?,
    val topics: List<*>?,
    val handoff: Handoff?,
    val csatType: String?,
    val csatExpireAt: Long?,
    val resolution: ConversationResolution?,
    val handedOverAt: Long?,
    val aiAgentId: String?
) {
    constructor(json: JsonObject) : this(
        // "id" is the only required field
        id = json.getIntOrNull("id") ?: throw MalformedDataException(
            "Missing \"id\" in $json",
            6
        ),
        status = ConversationStatusResolver.fromValue(json.getStringOrThrow(
            "status"
        )),
        channelInfo = ConversationChannelInfo(json.getJsonObjectOrDefault("channel", JsonObject())),
        csat = json.getIntOrNull("csat"),
        csatReason = json.getStringOrNull("csat_reason"),
        topics = json.getList("topics"),
        handoff = json.getJsonObject("handoff")?.let { Handoff(it) },
        csatType = json.getStringOrNull("csat_type"),
        csatExpireAt = json.getLongOrNull("csat_expire_at"),
        resolution = json.getJsonObject("resolution")?.let { ConversationResolution(it) },
        handedOverAt = json.getLongOrNull("handed_over_at"),
        aiAgentId = json.getStringOrNull("ai_agent_id")
    )
}
