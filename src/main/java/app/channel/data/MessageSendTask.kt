/*
 * Sends a user message through the auth client's request queue and blocks until the reply arrives.
 * The reply becomes a MESG command, or an exception is thrown. The message's requestId keys the
 * request twice: once inside UserMessageRequest and once as the queue token.
 */
package app.channel.data

import protocol.CommandType
import command.BaseReadCommand
import command.CommandCallback
import errors.IllegalEnumException
import app.message.UserMessage
import app.task.ErrorResponse
import app.task.SuccessResponse
import channel.BaseChannel
import channel.ChannelManager
import com.google.gson.JsonObject
import com.sendbird.android.params.UserMessageCreateParams
import exception.SendbirdException
import request.UserMessageRequest
import connection.ConnectionContext

/**
 * Task for sending a message
 *
 * @property connectionContext Connection context
 * @property channel the channel that the message will be sent to
 * @property userMessage the message to be sent
 */
class MessageSendTask(
    private val connectionContext: ConnectionContext,
    private val channel: BaseChannel,
    private val userMessage: UserMessage,
    private val params: UserMessageCreateParams
) : CommandCallback {
    override fun send(): BaseReadCommand {
        val authClient = connectionContext.authClient
        val response = try {
            val future = authClient.requestQueue.send2<JsonObject>(
                UserMessageRequest(
                    isModerationMode = channel is ChannelManager,
                    channelUrl = channel.url,
                    token = userMessage.requestId,
                    params = params,
                    currentUserId = authClient.sessionContext.currentUser?.userId
                ),
                token = userMessage.requestId
            )
            // get() blocks the calling thread until the future completes. Any exception from
            // queuing or waiting is wrapped in a SendbirdException.
            future.get()
        } catch (exception: Exception) {
            throw SendbirdException(cause = exception)
        }
        when (response) {
            is SuccessResponse -> {
                // The success value is turned into a string and passed to InitCallback along with
                // true.
                return InitCallback(CommandType.MESG, response.value.toString(), true)
            }

            is ErrorResponse -> {
                // Error responses rethrow their own exception as is, without the SendbirdException
                // wrapping used above.
                throw response.exception
            }

            else -> {
                // Any other response kind is reported as an unexpected enum value.
                throw IllegalEnumException()
            }
        }
    }

}
