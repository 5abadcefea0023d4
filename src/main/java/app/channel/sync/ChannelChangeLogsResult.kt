/*
 * One parsed channel changelog page: updated channels and URLs, deleted URLs, paging flag, next
 * token.
 */
package app.channel.sync

import channel.GroupChannel

internal data class ChannelChangeLogsResult(
    val updatedChannels: List<GroupChannel>,
    val updatedChannelUrls: List<String>,
    val deletedChannelUrls: List<String>,
    val hasMore: Boolean,
    val token: String?,
)
