/*
 * Reads whether a conversation is resolved and what determined it, defaulting to false and an
 * empty string.
 */
package conversation

import com.google.gson.JsonObject
import jsonutil.getBooleanOrDefault
import jsonutil.getStringOrDefault

data class ConversationResolution(
    val isResolved: Boolean,
    val determinedBy: String
) {
    constructor(json: JsonObject) : this(
        isResolved = json.getBooleanOrDefault("is_resolved", false),
        determinedBy = json.getStringOrDefault("determined_by", "")
    )
}
