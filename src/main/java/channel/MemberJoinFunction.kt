/*
 * A Function1 whose behavior depends on caseIndex; channel, member and ts mean different things in
 * each case. Case 0 adds a member cache to a GroupChannel's member map and resets memberCount to
 * the map size. It then moves that user's read and delivery receipts to ts. Any other index places
 * a Placeable with an AlignmentNode's alignment, and ts carries the available width and height
 * packed into one Long.
 */
package channel

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import layout.AlignmentNode
import member.ChannelCache
import member.UpdateMode

class MemberJoinFunction(val caseIndex: Int, val ts: Long, val channel: Any?, val member: Any?) :
    Function1<Any?, Unit> {

    override fun invoke(value: Any?): Unit {
        return when (caseIndex) {
            0 -> {
                // Add
                val channel = channel as GroupChannel
                val cache = member as ChannelCache
                val member = channel.findMember(cache)
                val members = channel.members
                // If findMember returns an existing JOINED entry, the new cache takes that state
                // before replacing it, so a re-add keeps joined status.
                if (member != null && member.state == UpdateMode.JOINED) {
                    cache.state = UpdateMode.JOINED
                }
                // Keyed by userId, so adding a user already present replaces the entry and leaves
                // memberCount unchanged.
                members[cache.info.userId] = cache
                channel.memberCount = members.size
                channel.updateReadReceipt(ts, false, cache.info.userId)
                channel.updateDeliveryReceipt(ts, cache.info.userId)
                Unit
            }

            else -> {
                val placementScope = value as Placeable.PlacementScope
                val alignment = (channel as AlignmentNode).measurePolicy.alignment
                val placeable = member as Placeable
                with(placementScope) {
                    // Width comes from the high 32 bits of ts and height from the low 32, so ts =
                    // (100 shl 32) or 50 gives 100 by 50; alignment is always left-to-right.
                    placeable.place(
                        alignment.align(
                            IntSize(placeable.width, placeable.height),
                            // ts holds the packed available space
                            IntSize((ts shr 32).toInt(), ts.toInt()),
                            LayoutDirection.Ltr
                        )
                    )
                }
                Unit
            }
        }
    }
}
