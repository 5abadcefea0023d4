/*
 * Pairs a user with the channel it came from and a timestamp that decides whether a newer entry
 * replaces a cached one.
 */
package app.cache2

import channel.BaseChannel
import user.CurrentUser

data class UserCacheParams(
    val channel: BaseChannel,
    val user: CurrentUser,
    val updatedAt: Long
) {
    /** 변경된 유저 정보 기반으로 복사본 생성 */
    fun withUser(user: CurrentUser): UserCacheParams =
        UserCacheParams(this.channel, user, this.updatedAt)
}
