/*
 * Mutable inclusive range of long values, start to end, with a prevSyncDone flag. merge grows one
 * chunk in place to cover another it touches, using intersects as the test. Equality and hashing
 * cover all three fields, so merging a chunk changes its hash.
 */
package app.message3

import app.log.LogTag
import app.log.Logger2
import kotlin.math.max
import kotlin.math.min

internal class MessageChunk constructor(
    start: Long,
    end: Long,
    prevSyncDone: Boolean
) {
    var start: Long = start;public set
    var end: Long = end; public set
    var prevSyncDone: Boolean = prevSyncDone; public set

    fun intersects(other: MessageChunk): Boolean {
        val otherStart: Long = other.start
        val otherEnd: Long = other.end
        // Both ends are inclusive, so chunks sharing only an endpoint intersect: [1-5] and [5-9]
        // gives true.
        return if (start <= otherStart) end >= otherStart else start <= otherEnd
    }

    fun merge(other: MessageChunk?): Boolean {
        if (other != null) {
            Logger2.d(
                LogTag.MESSAGE_SYNC,
                "merge ${this} with target ${other}, intersects : ${intersects(other)}"
            )
            if (intersects(other)) {
                // The flag follows whichever chunk starts earlier, since that chunk's lower edge
                // becomes the merged start; equal starts OR the two flags.
                prevSyncDone = when {
                    other.start < start -> other.prevSyncDone
                    other.start > start -> this.prevSyncDone
                    else -> this.prevSyncDone || other.prevSyncDone
                }
                start = min(start, other.start)
                end = max(end, other.end)
                return true
            }
        }
        // Null or disjoint input leaves this chunk unchanged.
        return false
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> { true }
            other == null || other.javaClass != MessageChunk::class.java -> { false }
            start != (other as MessageChunk).start -> { false }
            end != other.end -> { false }
            else -> { this.prevSyncDone == other.prevSyncDone }
        }
    }

    override fun hashCode(): Int {
        var result = start.hashCode()
        result = 31 * result + end.hashCode()
        result = 31 * result + prevSyncDone.hashCode()
        return result
    }

    override fun toString(): String {
        return "MessageChunk(range=${"[$start-$end]"}, prevSyncDone=${prevSyncDone})"
    }
}
