/*
 * Holds a poll's server state and refreshes it in place from JSON. `updateWith` applies a partial
 * update: a field changes only when its key is present and parses, and an absent key keeps the
 * earlier value. The options list is rebuilt as a whole from the array, and every option receives
 * the auth client's request queue. Equality rests on `id` and `messageId` alone, so changing the
 * other fields leaves `equals` and `hashCode` stable.
 */
package app.poll

import auth2.AuthClient
import com.google.gson.JsonObject
import connection.ConnectionContext
import json.getBooleanOrNull
import json.getJsonArray
import json.getLongList
import json.getLongOrDefault
import json.getLongOrNull
import json.getStringOrDefault
import json.getStringOrNull
import tracker.ReadReceiptTracker

/**
 * A poll whose fields can be refreshed from JSON by [updateWith].
 */
class Poll constructor(
    private val context: ConnectionContext,
    pollManager: ReadReceiptTracker,
    val id: Long,
    val messageId: Long,
    var title: String,
    var data: PollData,
    private var _voterCount: Long,
    private var _options: List<PollOption>,
    var createdBy: String,
    var allowUserSuggestion: Boolean,
    var allowMultipleVotes: Boolean,
    var createdAt: Long,
    var updatedAt: Long,
    var closeAt: Long,
    private var _status: PollStatus,
    private var _votedPollOptionIds: MutableList<Long>?
) {

    internal fun updateWith(jsonObject: JsonObject) {
        jsonObject.getStringOrNull("title")?.let { title = it }
        // `data` changes only when `PollData.from` returns non-null; a non-object or a missing
        // `text` leaves the old value.
        jsonObject.get("data")?.let { PollData.from(it) }?.let { data = it }
        jsonObject.getLongOrNull("voter_count")?.let { _voterCount = it }
        // A missing `options` array keeps the previous list. An empty array clears it. Elements
        // that are not objects are dropped silently.
        _options = jsonObject.getJsonArray("options")
            ?.filter { it.isJsonObject }
            ?.map {
                val option = it.asJsonObject
                // Absent numeric keys become -1. The `ts` key fills `lastPollVoteEventAppliedAt`.
                // The cast throws if the context's auth client is not an `AuthClient`.
                PollOption(
                    option.getLongOrDefault("poll_id", -1),
                    option.getLongOrDefault("id", -1),
                    option.getStringOrDefault("text", "POLL_OPTION_DEFAULT_TEXT"),
                    option.getStringOrNull("created_by"),
                    option.getLongOrDefault("created_at", -1),
                    option.getLongOrDefault("vote_count", -1),
                    option.getLongOrDefault("updated_at", -1),
                    option.getLongOrDefault("ts", -1),
                    (context.authClient as AuthClient).requestQueue
                )
            } ?: _options
        jsonObject.getStringOrNull("created_by")?.let { createdBy = it }
        jsonObject.getBooleanOrNull("allow_user_suggestion")?.let { allowUserSuggestion = it }
        jsonObject.getBooleanOrNull("allow_multiple_votes")?.let { allowMultipleVotes = it }
        jsonObject.getLongOrNull("created_at")?.let { createdAt = it }
        jsonObject.getLongOrNull("updated_at")?.let { updatedAt = it }
        jsonObject.getLongOrNull("close_at")?.let { closeAt = it }
        // A status string that `PollStatus.fromString` does not recognise keeps the current
        // status.
        jsonObject.getStringOrNull("status")?.let { PollStatus.fromString(it)?.let { s -> _status = s } }
        jsonObject.getLongList("voted_option_ids")?.let { _votedPollOptionIds = it }
    }

    /**
     * The `javaClass` check means an instance of a subclass never equals a plain `Poll`, even when
     * the ids match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Poll

        if (id != other.id) return false
        if (messageId != other.messageId) return false

        return true
    }

    /**
     * Built from the same two fields as `equals`, for example id 5 and messageId 7 give
     * 31*5.hashCode()+7.hashCode().
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + messageId.hashCode()
        return result
    }

    override fun toString(): String {
        return "Poll(id=$id, messageId=$messageId, title='$title', data=$data, voterCount=$_voterCount, options=$_options, " +
                "createdBy=$createdBy, allowUserSuggestion=$allowUserSuggestion, allowMultipleVotes=$allowMultipleVotes, " +
                "createdAt=$createdAt, updatedAt=$updatedAt, closeAt=$closeAt, status=$_status, votedPollOptionIds=$_votedPollOptionIds)"

    }
}
