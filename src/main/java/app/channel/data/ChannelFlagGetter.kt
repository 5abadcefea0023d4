/*
 * Runs one boolean test on an OutgoingMessageParams, chosen by id and evaluated fresh on each
 * call.
 */
package app.channel.data

import app.message.MessageType

/**
 * Evaluates one flag of [delegate], selected by [id].
 */
class ChannelFlagGetter(private val delegate: OutgoingMessageParams, private val id: Int) : Function0<Boolean> {
    override fun invoke(): Boolean {
        // Any id other than 0, 1 or 2 falls through to isReplyToChannel.
        return when (id) {
            0 -> delegate.createdAt > 0L
            1 -> delegate.messageType == MessageType.SUPPRESS
            2 -> delegate.isGlobalBlock
            else -> delegate.isReplyToChannel
        }
    }
}
