/*
 * Entry pairing a request with a fallback-API flag, an optional command and a callback; equality
 * and hashing use all four, a null command hashing as 0.
 */
package app.message3

import app.command.Command
import app.common.Callback
import app.message.BaseMessage
import app.request.BaseRequest

internal class PendingCommand(
    val request: BaseRequest,
    val useFallbackApi: Boolean,
    var command: Command?,
    callback: Callback
) {
    /**
     * The callback is cast at construction, so a callback of another type throws
     * ClassCastException here.
     */
    val callback: kotlin.jvm.internal.j_2 = callback as kotlin.jvm.internal.j_2

    override fun equals(other: Any?): Boolean {
        return if (this !== other) {
            (other is PendingCommand) && request == other.request && useFallbackApi == other.useFallbackApi && command == other.command && callback == other.callback
        } else true
    }

    override fun hashCode(): Int {
        var result = request.hashCode()
        result = 31 * result + (if (useFallbackApi) 1 else 0)
        result = 31 * result + (command?.hashCode() ?: 0)
        result = 31 * result + callback.hashCode()
        return result
    }

    override fun toString(): String {
        // Casts the request's message to BaseMessage to read its request id.
        return "Item(requestId=${(request.message as BaseMessage).requestId}, useFallbackApi=$useFallbackApi, command=$command)"
    }
}
