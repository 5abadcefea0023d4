/*
 * One channel list page: stored URLs, the query's token, and hasNext.
 */
package app.channel.sync

internal data class ChannelSyncResult(
    val urlList: ArrayList<String>,
    val token: String,
    val hasNext: Boolean,
)
