/*
 * Describes a conversation handoff: type, optional ticket id and timestamp. Type defaults to an
 * empty string, timestamp to 0.
 */
package conversation

import com.google.gson.JsonObject
import jsonutil.getLongOrDefault
import jsonutil.getStringOrDefault
import jsonutil.getStringOrNull

data class Handoff(
    val type: String,
    val ticketId: String?,
    val timestamp: Long
) {
    constructor(jsonObject: JsonObject) : this(
        type = jsonObject.getStringOrDefault("type", ""),
        ticketId = jsonObject.getStringOrNull("ticket_id"),
        timestamp = jsonObject.getLongOrDefault("timestamp", 0L)
    )
}
