/*
 * Holds helpdesk type and ticket status from JSON, each defaulting to an empty string when absent.
 */
package conversation

import com.google.gson.JsonObject
import jsonutil.getStringOrDefault

data class HelpdeskInfoImpl(
    val type: String,
    val ticketStatus: String
) {
    constructor(jsonObject: JsonObject) : this(
        type = jsonObject.getStringOrDefault("type", ""),
        ticketStatus = jsonObject.getStringOrDefault("ticket_status", "")
    )
}
