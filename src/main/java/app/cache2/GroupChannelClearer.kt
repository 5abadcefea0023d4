/*
 * Function object that resets a group channel's message chunk with a null argument. All three
 * variants behave identically.
 */
package app.cache2

import channel.GroupChannel

internal class GroupChannelClearer(private val variant: Int) : (GroupChannel) -> Unit {
    override fun invoke(channel: GroupChannel) {
        when (variant) {
            0 -> channel.resetMessageChunk(null)
            1 -> channel.resetMessageChunk(null)
            else -> channel.resetMessageChunk(null)
        }
    }

    /**
     * Shared instances. ChannelCacheManager.deleteChannels2 applies CLEAR_PRIMARY to each channel
     * it removes from memory.
     */
    companion object {
        val CLEAR_PRIMARY = GroupChannelClearer(0)
        val CLEAR_GROUP = GroupChannelClearer(1)
        val CLEAR_DEFAULT = GroupChannelClearer(2)
    }
}
