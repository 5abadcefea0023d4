/*
 * An immutable poll option, apart from `lastPollVoteEventAppliedAt`. `Poll.updateWith` builds it
 * from JSON, filling the vote count, update time and `ts` positionally, with -1 for absent
 * numbers. Equality and hashing cover every field, so options stay equal only when they are
 * identical.
 */
package app.poll

import request.RequestQueue

/**
 * An option of a [Poll].
 */
data class PollOption(
    internal val pollId: Long,
    val id: Long,
    val text: String,
    val createdBy: String?,
    val createdAt: Long,
    private var _voteCount: Long,
    private val _updatedAt: Long,
    var lastPollVoteEventAppliedAt: Long,
    val requestQueue: RequestQueue
) {

    /**
     * All nine fields take part, including `requestQueue` and `lastPollVoteEventAppliedAt`, so two
     * options differing only in when a vote event was applied are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is PollOption) return false

        other as PollOption

        if (pollId != other.pollId) return false
        if (id != other.id) return false
        if (text != other.text) return false
        if (createdBy != other.createdBy) return false
        if (createdAt != other.createdAt) return false
        if (_voteCount != other._voteCount) return false
        if (_updatedAt != other._updatedAt) return false
        if (lastPollVoteEventAppliedAt != other.lastPollVoteEventAppliedAt) return false
        if (requestQueue != other.requestQueue) return false

        return true
    }

    /**
     * Mirrors the fields in `equals`. A null `createdBy` contributes 0 before the next multiply by
     * 31.
     */
    override fun hashCode(): Int {
        var result = pollId.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + (createdBy?.hashCode() ?: 0)
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + _voteCount.hashCode()
        result = 31 * result + _updatedAt.hashCode()
        result = 31 * result + lastPollVoteEventAppliedAt.hashCode()
        result = 31 * result + requestQueue.hashCode()

        return result
    }


    /**
     * Prints the private vote count and update time under their underscore names.
     */
    override fun toString(): String {
        return "PollOption(pollId=$pollId, id=$id, text=$text, createdBy=$createdBy, createdAt=$createdAt, _voteCount=$_voteCount, _updatedAt=$_updatedAt, lastPollVoteEventAppliedAt=$lastPollVoteEventAppliedAt, requestQueue=$requestQueue)"
    }
}
