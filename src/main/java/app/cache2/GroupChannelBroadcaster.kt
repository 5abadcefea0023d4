/*
 * Function object that hands its channel to a listener's onBeforeResetMessageChunk. Every variant
 * value takes that same path.
 */
package app.cache2

import channel.BaseChannel

internal class GroupChannelBroadcaster(
    private val channel: BaseChannel,
    private val variant: Int,
) : (ChannelResetListener) -> Unit {
    override fun invoke(listener: ChannelResetListener) {
        when (variant) {
            0 -> listener.onBeforeResetMessageChunk(channel)
            else -> listener.onBeforeResetMessageChunk(channel)
        }
    }
}
