/*
 * A zero-argument function that reads one boolean option from a `UserMessageRequest` at call time,
 * chosen by `id`.
 */
package request

import app.message.MessageType

internal class MessageOptionSupplier(
    private val request: UserMessageRequest,
    private val id: Int
) : () -> Any? {

    override operator fun invoke(): Any {
        // The mapping is 0 → has a positive parent id, 1 → push suppressed, 2 → reply to channel;
        // every other id → pinned.
        return when (id) {
            0 -> {
                request.params.parentMessageId > 0L
            }

            1 -> {
                request.params.pushNotificationDeliveryOption == MessageType.SUPPRESS
            }

            2 -> {
                request.params.replyToChannel
            }

            else -> request.params.isPinnedMessage
        }
    }
}
