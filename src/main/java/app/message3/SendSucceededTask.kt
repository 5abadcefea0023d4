/*
 * Completes a successful send by delivering the sent message to the handler that matches its type.
 * If the send came through the fallback API, the message is first added to the connection
 * manager's message cache for the channel. The result is Unit after a handler received the message
 * or after an unsupported type was logged. It is null when the handler is absent or does not match
 * the message type.
 */
package app.message3

import java.util.concurrent.Callable

import app.message.BaseMessage2
import app.message.UserMessage
import app.message.FileMessage
import app.message.MultipleFilesMessage
import app.log.Logger
import channel.BaseChannel
import channel.FileInfoHolder
import channel.MultipleFilesMessageHandler
import handler.UserMessageHandler

internal class SendSucceededTask(
    private val baseMessage: BaseMessage2,
    private val channel: BaseChannel,
    private val handler: Any?,
    private val sendManager: FileUploader,
    private val fromFallbackApi: Boolean
) : Callable<Unit?> {
    override fun call(): Unit? {
        Logger.debugFormat(
            "onSendMessageSucceeded message: ${baseMessage.requestId}, status: ${baseMessage.sendingStatus}, fromFallbackApi: $fromFallbackApi"
        )
        if (fromFallbackApi) {
            // Caching happens before any handler is called, so the message is already in the cache
            // when the handler runs.
            sendManager.connectionManager.messageCache().addMessages(channel, listOf(baseMessage))
        }
        when (baseMessage) {
            is UserMessage -> {
                (handler as? UserMessageHandler)?.let {
                    // The null second argument marks a success with no error, and returning Unit
                    // tells the caller the message was delivered.
                    it.onResult(baseMessage, null)
                    return Unit
                }
            }

            is FileMessage -> {
                (handler as? FileInfoHolder)?.let {
                    it.onResult(baseMessage, null)
                    return Unit
                }
            }

            is MultipleFilesMessage -> {
                (handler as? MultipleFilesMessageHandler)?.let {
                    it.onResult(baseMessage, null)
                    return Unit
                }
            }

            else -> {
                // Messages of other types reach no handler, but the call still counts as handled
                // and returns Unit.
                Logger.warn("Sending unsendable message from SDK: ${baseMessage.javaClass.simpleName}")

                return Unit
            }
        }
        // Reached when the handler is null or is not the handler type for this message, so nothing
        // is delivered.
        return null
    }
}
