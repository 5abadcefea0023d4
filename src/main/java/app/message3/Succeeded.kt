/*
 * Event of code 21 carrying a message whose send succeeded.
 */
package app.message3

import app.event.BaseEvent
import app.message.BaseMessage2

internal class Succeeded(
    val message: BaseMessage2
) : BaseEvent(21) {
    override fun toString(): String {
        return "Succeeded(message=${message.toDebugString()})"
    }
}
