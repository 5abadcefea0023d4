/*
 * Callback taking a group channel after a message is sent. It refreshes the sender's member
 * record, may make the message the channel's last message, and upserts it into the local cache.
 * When the upsert reports true and the message has a previous id, that earlier message is synced.
 * The channel is saved only when the last message changed, and that Boolean is the result.
 */
package app.message3

import channel.BaseChannel
import channel.GroupChannel
import channel.handler.ChannelEventHandler
import app.message.BaseMessage2
import kotlin.jvm.internal.Lambda

internal class MessageSendAction(
    message: BaseMessage2,
    manager: ChannelEventHandler,
    channel: BaseChannel,
    kind: Int
) : Lambda<Any>(1), Function1<Any?, Any> {

    private val kind: Int = kind
    private val message: BaseMessage2 = message
    private val manager: ChannelEventHandler = manager
    private val channel: BaseChannel = channel

    private operator fun invoke(groupChannel: GroupChannel): Boolean {
        val sender = message.sender
        val member = groupChannel.getMemberById(sender?.info?.userId)
        if (sender != null && member != null) {
            member.update(sender)
        }

        // Exclusive channels skip the last-message update for messages not visible to them;
        // otherwise updateLastMessage decides, and && keeps it from being called when skipped.
        var updateLastMessage = !(groupChannel.isExclusive && !groupChannel.isMessageVisible(message))

        updateLastMessage = updateLastMessage && groupChannel.updateLastMessage(message)

        val manager = manager
        val upsertedMessage =
            manager.localCacheManager.upsertMessages2(channel, listOf(message))
        if (upsertedMessage) {
            message.previousMessageId?.let { id ->
                manager.syncPreviousMessage(id, channel, message)
            }
        }

        if (updateLastMessage) {
            manager.saveChannel(channel)
        }
        return updateLastMessage
    }

    override fun invoke(p1: Any?): Any {
        return when (kind) {
            0 -> invoke(p1 as GroupChannel)
            else -> invoke(p1 as GroupChannel)

        }
    }
}
