/*
 * Builds a MACK command with a null second base argument. Its JSON body carries only the channel
 * URL and the message id.
 */
package app.channel.data

import com.google.gson.JsonObject
import protocol.CommandType
import command.BaseCommand

class MessageAckCommand(
    val channelUrl: String,
    val msgId: Long
) : BaseCommand(CommandType.MACK, null) {

    override fun toJson(): JsonObject {
        return JsonObject().apply {
            addProperty("channel_url", channelUrl)
            addProperty("msg_id", msgId)
        }
    }
}
