package app.poll

import com.google.gson.JsonObject
import z.G0_2
import z.J0_2
import z.U_2
import z.r_2

/**
 * Poll update (type 0) and poll vote (type 1) events. Type 2 repeats the wrapped [J0_2] endlessly,
 * with [pollId] holding the period and [offset] the start offset, both in nanoseconds.
 */
class PollEvent : G0_2 {
    val type: Int
    val pollId: Long
    val offset: Long
    val rawJson: Any

    /**
     * This is for types 0 and 1: rawJson is a JsonObject, so the timing methods, which cast it to
     * J0_2, throw ClassCastException for objects built here.
     */
    constructor(pollId: Long, offset: Long, rawJson: JsonObject, type: Int) {
        this.type = type
        this.pollId = pollId
        this.offset = offset
        this.rawJson = rawJson
    }

    constructor(animation: J0_2, offsetMs: Long) {
        type = 2
        U_2.Restart
        rawJson = animation
        val duration = animation.p()
        // The period is (t() + p()) converted from ms to ns; e.g. t()=100 and p()=400 give
        // 500_000_000.
        pollId = (animation.t() + duration) * 1000000L
        offset = offsetMs * 1000000L
    }

    override fun a(): Boolean {
        return true
    }

    /** Maps a play time onto the position inside the current repetition. */
    fun playTimeInPeriod(playTime: Long): Long {
        val shifted = playTime + offset
        // Times at or before the shifted start clamp to 0. Past that point, pollId must be
        // non-zero or the division throws.
        if (shifted <= 0L) {
            return 0L
        }
        val period = pollId
        val repetitions = shifted / period
        U_2.Restart
        // With a period of 500_000_000, offset 0 and playTime 1_200_000_000, there are 2 whole
        // repetitions and the result is 200_000_000.
        return shifted - repetitions * period
    }

    /** Velocity at which a repetition starts: the end velocity of the first pass once it has been played. */
    fun startVelocity(playTime: Long, initialValue: r_2, initialVelocity: r_2, targetValue: r_2): r_2 {
        val offset = offset
        val period = pollId
        // Until the first pass ends, initialVelocity is used; after that, each repetition starts
        // with the wrapped velocity at period - offset.
        if (playTime + offset > period) {
            return (rawJson as J0_2).q(period - offset, initialValue, targetValue, initialVelocity)
        }
        return initialVelocity
    }

    override fun g(playTime: Long, initialValue: r_2, targetValue: r_2, initialVelocity: r_2): r_2 {
        return (rawJson as J0_2).g(
            playTimeInPeriod(playTime), initialValue, targetValue,
            startVelocity(playTime, initialValue, initialVelocity, targetValue)
        )
    }

    override fun j(initialValue: r_2, targetValue: r_2, initialVelocity: r_2): r_2 {
        return q(Long.MAX_VALUE, initialValue, targetValue, initialVelocity)
    }

    override fun m(initialValue: r_2, targetValue: r_2, initialVelocity: r_2): Long {
        // This repeats endlessly, so it never reports an end.
        return Long.MAX_VALUE
    }

    override fun q(playTime: Long, initialValue: r_2, targetValue: r_2, initialVelocity: r_2): r_2 {
        return (rawJson as J0_2).q(
            playTimeInPeriod(playTime), initialValue, targetValue,
            startVelocity(playTime, initialValue, initialVelocity, targetValue)
        )
    }

    override fun toString(): String {
        return when (type) {
            // Only types 0 and 1 hold a JsonObject; type 2 holds a J0_2 and falls through to the
            // default.
            0 -> "PollUpdateEvent(rawJson=" + (rawJson as JsonObject) + ")"
            1 -> "PollVoteEvent(pollId=" + pollId + ", rawJson=" + (rawJson as JsonObject) + ")"
            else -> super.toString()
        }
    }
}
