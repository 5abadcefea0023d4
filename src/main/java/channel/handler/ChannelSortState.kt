/*
 * Bundles one channel with its list order, the oldest sort data known for that order, and two
 * paging flags; data-class equality compares all six properties.
 */
package channel.handler

import app.chat.query.ChannelListOrder
import app.tasks.CallbackLambda
import channel.GroupChannel

/**
 * Holds a channel together with the oldest sort data of its order.
 */
internal data class ChannelSortState(
    val order: ChannelListOrder,
    val channel: GroupChannel,
    val oldestData: GroupChannelSortData?,
    val hasMore: Boolean,
    val listEmpty: Boolean,
    val containsChannel: CallbackLambda,
) {
    /**
     * Prints the channel only by url and name rather than the whole object.
     */
    override fun toString() =
        "GroupChannelSortData(order=$order, channel=${channel.url} / ${channel.name}, baseValue=$oldestData, hasMore=$hasMore, listEmpty=$listEmpty, channelBelongsTo=${ChannelBelongsTo.DEFAULT}, containsChannel=${containsChannel})"
}
