/*
 * Holds a channel's URL and last-message timestamp, read from a JSON object; a missing
 * `last_message_ts` becomes 0.
 */
package conversation

import com.google.gson.JsonObject
import jsonutil.getLongOrDefault
import jsonutil.getStringOrThrow

data class ConversationChannelInfo(
    val url: String,
    val lastMessageTs: Long
) {
    constructor(json: JsonObject) : this(
        url = json.getStringOrThrow("channel_url"),
        lastMessageTs = json.getLongOrDefault("last_message_ts", 0L)
    )
}
