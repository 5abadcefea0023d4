/*
 * Wraps a poll's text. `from` succeeds only for a JSON object with a string `text`, and otherwise
 * returns null.
 */
package app.poll

import com.google.gson.JsonElement
import json.getStringOrNull

/**
 * The data attached to a poll.
 */
data class PollData internal constructor(
    val text: String
) {

    internal companion object {
        internal fun from(element: JsonElement): PollData? {
            if (element.isJsonObject) {
                return element.asJsonObject.getStringOrNull("text")?.let { PollData(it) }
            }
            return null
        }
    }
}
