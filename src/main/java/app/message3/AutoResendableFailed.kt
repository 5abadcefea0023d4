/*
 * Event of code 21 holding a message whose send failed, plus its exception, printed through the
 * message's debug string.
 */
package app.message3

import app.event.BaseEvent
import app.exception.SendbirdException
import app.message.BaseMessage2

internal class AutoResendableFailed(
    val message: BaseMessage2,
    val e: SendbirdException
) : BaseEvent(21) {
    override fun toString(): String {
        return "AutoResendableFailed(message=${message.toDebugString()}, e=$e)"
    }
}
