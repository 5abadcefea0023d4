/*
 * Models an admin message built from a JSON object on top of BaseMessage2. Its request id is
 * empty, it cannot be resent and it carries no create params. Writes to survival time and sending
 * status are ignored, and its JSON form adds the ADMIN type tag.
 */
package app.message

import app.context.ConnectionContext
import channel.handler.ChannelEventHandler
import channel.ChannelType
import com.google.gson.JsonObject
import com.sendbird.android.params.BaseMessageCreateParams

internal class AdminMessage(
    context: ConnectionContext,
    channelManager: ChannelEventHandler,
    obj: JsonObject
) : BaseMessage2(context, channelManager, obj) {
    override val requestId: String
        get() = ""

    override fun isResendable(): Boolean {
        return false
    }

    override val createParams: BaseMessageCreateParams?
        get() = null

    override fun toJson(): JsonObject {
        val obj = super.toJson()
        // The tag is added after the base fields, so this value replaces any "type" key already in
        // the base output.
        obj.addProperty("type", ChannelType.ADMIN.value)
        return obj
    }

    /**
     * Reads always give -1, and assigned values are discarded.
     */
    override var messageSurvivalSeconds: Int
        get() = -1
        set(value) {}

    // Admin messages are always reported as sent; status changes are ignored.
    override var sendingStatus: SendingStatus
        get() = SendingStatus.SUCCEEDED
        set(value) {}

    override fun toString(): String {
        return """
            ${super.toString()}
            AdminMessage{}
        """.trimIndent()
    }
}
