/*
 * Event of code 21 for a failed send, message possibly null; toString reports whether the error
 * code is one of the channel-deleted codes.
 */
package app.message3

import app.error.ErrorCodes
import app.event.BaseEvent
import app.exception.SendbirdException
import app.message.BaseMessage2

internal class NonAutoResendableFailed(
    val message: BaseMessage2?,
    val e: SendbirdException
) : BaseEvent(21) {
    override fun toString(): String {
        return "NonAutoResendableFailed(message=${message?.toDebugString()}, channelDeleted=${e.code in ErrorCodes.channelDeletedCodes}, e=$e)"
    }
}
