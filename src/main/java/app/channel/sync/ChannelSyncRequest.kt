/*
 * Groups a channel, a TabController and an untyped item list.
 */
package app.channel.sync

import channel.BaseChannel

internal class ChannelSyncRequest(
    val channel: BaseChannel,
    val trigger: TabController,
    val items: List<*>,
)
