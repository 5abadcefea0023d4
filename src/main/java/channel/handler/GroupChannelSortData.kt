/*
 * Snapshot of what a group channel is compared on (last message id, creation time, last message,
 * name, url), kept per order as the oldest channel.
 */
package channel.handler

import app.message.BaseMessage2

/**
 * Represents the data required for sorting group channels.
 */
internal data class GroupChannelSortData(
    val messageId: Long?,
    val createdAt: Long,
    val lastMessage: BaseMessage2?,
    val name: String,
    val url: String,
) {
    override fun toString() =
        "GroupChannelSortData(createdAt=$createdAt, lastMessage=${lastMessage?.toDebugString()}, name='$name', url='$url')"
}
