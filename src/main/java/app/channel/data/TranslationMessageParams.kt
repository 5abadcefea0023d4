/*
 * Describes an outgoing MESG command that carries translation targets. Its JSON starts from
 * toBaseJson and adds target languages, a silent flag and the mention template. The
 * MessageSendTask passed in is stored as the callback that getCallback returns.
 */
package app.channel.data

import protocol.CommandType
import app.message.AppleCriticalAlertOptions
import app.message.MentionType
import app.message.MessageType
import app.util2.AppUtils
import com.google.gson.JsonObject
import json.JsonPropertyAdder
import command.CommandCallback

class TranslationMessageParams(id: String?, createdAt: Long, channelUrl: String, message: String, customType: String?, data: String?, mentionType: MentionType?, mentionedTemplate: String?, mentionedUserIds: List<String>?, messageType: MessageType?, mentionedUsers: List<User>?, targetLangs: List<String>?, appleCriticalAlertOptions: AppleCriticalAlertOptions?, updatedAt: Long?, isGlobalBlock: Boolean, isReplyToChannel: Boolean, sender: MessageSendTask?) : OutgoingMessageParams(CommandType.MESG, id, message, createdAt, channelUrl, customType, data, mentionType, mentionedUserIds, messageType, mentionedUsers, appleCriticalAlertOptions, isGlobalBlock, isReplyToChannel, updatedAt) {
    val mentionedTemplate: String?
    val targetLangs: List<String>?

    @JvmField
    val sender: CommandCallback?

    init {
        this.mentionedTemplate = mentionedTemplate
        this.targetLangs = targetLangs
        // The sender is stored under the wider CommandCallback type, so a null sender means
        // getCallback returns null.
        this.sender = sender
    }

    override fun toJson(): JsonObject {
        val obj: JsonObject = toBaseJson()
        // The JsonPropertyAdder here is built from the same targetLangs list that is passed as the
        // condition value.
        AppUtils.putIfCondition(
            obj,
            "target_langs",
            targetLangs,
            JsonPropertyAdder(targetLangs, 10)
        )
        // silent is always given the value false. The supplier with id 0 also yields false, so
        // nothing here depends on message state.
        AppUtils.putIfCondition(
            obj,
            "silent",
            false,
            DefaultFlagSupplier(this, 0)
        )
        // The mention template is added through addToJson, without a separate condition.
        AppUtils.addToJson(obj, "mentioned_message_template", mentionedTemplate)
        return obj
    }

    override fun getCallback(): CommandCallback? {
        return sender
    }
}
