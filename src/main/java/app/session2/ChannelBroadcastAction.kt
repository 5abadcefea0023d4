/*
 * A one-argument function whose invoke never returns normally. A null argument throws
 * NullPointerException naming a receiver chosen by kind, and any other argument throws
 * ClassCastException.
 */
package app.session2

import channel.BaseChannel
import kotlin.jvm.internal.Lambda

class ChannelBroadcastAction private constructor(
    private val kind: Int,
    private val items: List<Any?>,
) : Lambda<Unit>(1), Function1<Any?, Unit> {
    /**
     * Fixes kind at 2, which selects the broadcastGroupChannel name.
     */
    constructor(channel: BaseChannel, items: List<Any?>) : this(2, items)
    constructor(channel: BaseChannel, items: List<Any?>, kind: Int) : this(kind, items)
    constructor(items: List<Any?>, kind: Int) : this(kind, items)

    override fun invoke(p1: Any?) {
        if (p1 == null) {
            // Kinds 0, 3 and 4 share one name, and any kind outside 0 to 4 gets broadcastInternal.
            val parameter = when (kind) {
                0 -> "\$this\$broadcast"
                1 -> "\$this\$invoke"
                2 -> "\$this\$broadcastGroupChannel"
                3 -> "\$this\$broadcast"
                4 -> "\$this\$broadcast"

                else -> "\$this\$broadcastInternal"
            }

            throw NullPointerException(parameter)
        }
        // every non-null receiver fails the cast
        throw ClassCastException()
    }
}
