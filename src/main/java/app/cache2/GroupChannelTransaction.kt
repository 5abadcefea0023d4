/*
 * Wraps a since/until timestamp range and an order flag as a function on GroupChannel; calling it
 * passes a new MessageChunk to updateMessageChunk and returns that call's result.
 */
package app.cache2

import channel.GroupChannel
import app.message3.MessageChunk

internal class GroupChannelTransaction(
    val sinceTimestamp: Long,
    val untilTimestamp: Long,
    val reverseOrder: Boolean,
) : (GroupChannel) -> Any {

    override fun invoke(channel: GroupChannel): Any {
        return channel.updateMessageChunk(
            MessageChunk(
                sinceTimestamp = sinceTimestamp,
                untilTimestamp = untilTimestamp,
                reverseOrder = reverseOrder
            )
        )
    }
}
