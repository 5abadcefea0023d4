/*
 * Parses a READ command payload into optional channel read info and an exclusion flag, both fixed
 * once construction ends.
 */
package app.channel.data

import protocol.CommandType
import command.BaseReadCommand
import user.CurrentUser
import app.util2.AppUtils
import channel.ChannelReadInfo
import channel.ChannelStatus
import connection.ConnectionContext

class ChannelReadCommand(context: ConnectionContext, s: String) :
    BaseReadCommand(CommandType.READ, s, false) {
    val user: ChannelReadInfo?
    val isExcluded: Boolean

    init {
        // The read info is only built when both the user and the timestamp are present.
        var readInfo: ChannelReadInfo? = null
        val userObj = AppUtils.getJsonObjectOrNull(obj, "user")
        if (userObj != null) {
            // The CurrentUser is built before ts is checked, so it is created even when ts is
            // missing and user stays null.
            val currentUser = CurrentUser(context, userObj)
            val ts = AppUtils.getLongOrNull(obj, "ts")
            if (ts != null) {
                // A missing channel_url becomes an empty string, and a missing channel_type
                // becomes the GROUP status value.
                readInfo = ChannelReadInfo(
                    user = currentUser,
                    ts = ts,
                    channelUrl = AppUtils.getStringOrDefault(obj, "channel_url", ""),
                    channelType = AppUtils.getStringOrDefault(obj, "channel_type", ChannelStatus.GROUP.value)
                )
            }
        }
        user = readInfo
        // An absent is_excluded reads as false.
        isExcluded = AppUtils.getBooleanOrDefault(obj, "is_excluded", false)
    }
}
