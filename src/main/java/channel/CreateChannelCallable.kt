/*
 * Runs, as a Callable, the follow-up for a newly created group channel. It upserts the channel and
 * records its url with the current messageOffset value through localCacheManager. It then always
 * sends an internal broadcast, and sends a public broadcast only when the offset update was PUBLIC
 * or shouldNotify is set.
 */
package channel

import java.util.concurrent.Callable

class CreateChannelCallable(
    private val groupChannel: GroupChannel,
    private val updateResult: OffsetUpdate,
    private val shouldNotify: Boolean,
) : Callable<Unit> {

    override fun call(): Unit {
        return with(groupChannel) {
            with(client) {

                upsertChannel(groupChannel)

                localCacheManager.updateMessageOffsets(
                    listOf(Pair(groupChannel.url, groupChannel.messageOffset.value))
                )

                broadcastInternal(ChannelRef(1, 1))

                if (updateResult == OffsetUpdate.PUBLIC || shouldNotify) {
                    broadcast(
                        true,
                        ChannelRef(1, 2)
                    )
                }
                Unit
            }
        }
    }
}
