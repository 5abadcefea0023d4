/*
 * Cancels the owning manager's queued database jobs for a channel just before its message chunk
 * resets. ChannelCacheManager registers one of these at construction.
 */
package app.cache2

import app.log.Logger2
import channel.BaseChannel

/** 메시지 청크 리셋 직전에 호출되는 리스너 */
internal class ChannelResetListener(
    private val manager: ChannelCacheManager
) {

    fun onBeforeResetMessageChunk(channel: BaseChannel) {
        Logger2.debug("onBeforeResetMessageChunk ${channel.url}.")
        manager.dbHelper.cancel(listOf(channel.url))
    }
}
