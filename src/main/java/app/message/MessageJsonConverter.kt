/*
 * Converts cached models to and from JSON, choosing the model type from the integer given at
 * construction. serialize delegates to each model's own toJson. deserialize rebuilds the model
 * using the context or channel manager of the chat main returned by ChatInitializer.
 */
package app.message

import app.api.ApiClient
import app.cache2.StorageTarget
import app.callbacks.CommonUtils
import app.tasks.ChatInitializer
import app.member.ChannelBanEntry
import app.member.ChannelCache
import app.member.ChannelMemberEntry
import app.member.CurrentUser
import app.member.MessageTarget
import app.member.RestrictionType
import app.parser.Parsers
import app.serializer.BaseJsonSerializer
import app.util2.AppUtils
import channel.BaseChannel
import channel.ChannelStatus
import com.google.gson.JsonObject

// dataType selects the model: 0 message, 1 channel cache, 2 member entry, 3 ban entry,
// 4 message target, 5 current user, anything else a channel.
internal class MessageJsonConverter(
    val dataType: Int
) : BaseJsonSerializer<Any>() {
    override fun serialize(data: Any): JsonObject = when (dataType) {
        0 -> (data as BaseMessage2).toJson()
        1 -> (data as ChannelCache).toJson()
        // Member and ban entries return a general JSON element, so it is cast to an object here
        // and throws if it is not one.
        2 -> (data as ChannelMemberEntry).toJson().asJsonObject
        3 -> (data as ChannelBanEntry).toJson().asJsonObject
        4 -> (data as MessageTarget).toJson()
        5 -> (data as CurrentUser).toJson()
        else -> (data as BaseChannel).toJson(JsonObject())
    }

    override fun deserialize(obj: JsonObject): Any? = when (dataType) {
        // A message without channel_url gives null. The channel_type string picks the status
        // passed to the message factory.
        0 -> AppUtils.getStringOrNull(obj, "channel_url")?.let {
            val sendingStatus = ChannelStatus.fromValue(AppUtils.getStringOrNull(obj, "channel_type"))
            ChatInitializer.getChatMain(false).let { Current ->
                CommonUtils.createMessage(
                    Current.context,
                    Current.channelManager,
                    obj,
                    it,
                    sendingStatus
                )
            }
        }
        1 -> ChannelCache(ChatInitializer.getChatMain(true).context, obj)
        2 -> ChannelMemberEntry(
            ChatInitializer.getChatMain(true).context, obj
        ).apply {
            // is_muted is applied after construction and falls back to false.
            isMuted = AppUtils.getBooleanOrDefault(
                obj,
                "is_muted",
                false
            )
        }
        3 -> {
            // A missing key, or a value that fromValue does not recognise, falls back to MUTED.
            val restrictionType = AppUtils.getStringOrNull(obj, "restriction_type")
                ?.let { RestrictionType.fromValue(it) ?: RestrictionType.MUTED }
                ?: RestrictionType.MUTED
            ChannelBanEntry(
                ChatInitializer.getChatMain(true).context, obj, restrictionType
            )
        }
        // Parses the embedded message with the context's client, which must be an ApiClient or the
        // cast throws.
        4 -> MessageTarget(
            Parsers.parseMessage(
                ChatInitializer.getChatMain(true).context.client as ApiClient,
                obj
            ), obj
        )
        5 -> CurrentUser(ChatInitializer.getChatMain(true).context, obj)
        else -> AppUtils.getStringOrNull(obj, "channel_type")?.let {
            val manager = ChatInitializer.getChatMain(false).channelManager
            manager.addChannel(
                manager.channelCache.createChannel(ChannelStatus.fromValue(it), obj, true),
                StorageTarget.MEMORY
            )
        }
    }
}
