/*
 * Keeps users from group and feed channels in a lock-guarded in-memory map, and writes them to the
 * database through queued jobs. Both upsert paths first drop entries from other channel types and
 * return an empty list when nothing is left. ChannelCacheManager calls the memory path before
 * broadcasting changed messages and the database path after.
 */
package app.cache2

import app.callbacks.RuleLoader
import app.log.Logger2
import channel.FeedChannel
import channel.GroupChannel
import com.google.firebase.remoteconfig.b_2
import context.ConnectionContext
import app.datasource.BaseDataSource
import db.DaoContext
import user.CurrentUser
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 유저 데이터를 메모리 + DB 레벨에서 관리하는 데이터 소스
 */
internal class UserDataSource(
    override val cacheState: ConnectionContext,
    db: DbManager
) : BaseDataSource(4) {

    override val dbState: DbManager = db

    /** 메모리 캐시 접근 시 사용할 동기화 락 */
    internal val lock = ReentrantLock()

    /** 메모리 레벨 유저 캐시 (key: userId, value: UserCacheParams) */
    internal val userCache = ConcurrentHashMap<String, UserCacheParams>()

    override val database: DaoContext
        get() = dbState.cacheTransaction

    override fun getPendingMigrations(): Set<Any> = emptySet()

    /**
     * DB 레벨 유저 데이터 초기화
     */
    fun clearDb2(): Boolean {
        Logger2.debugFormat(">> UserDataSource::clearDb()")
        return addDbJobForced2(true, true, b_2(29)) as Boolean
    }

    /**
     * DB 레벨에서 유저 데이터 업서트, 저장 대상이 없으면 빈 리스트 반환
     */
    fun upsertUsersToDb2(users: ArrayList<UserCacheParams>): List<Any> {
        Logger2.debugFormat(">> UserDataSource::upsertUsersToDb()")
        val cacheableUsers = filterCacheable(users)
        return if (cacheableUsers.isEmpty()) {
            emptyList()
        } else {
            addDbJob2(emptyList<Any>(), RuleLoader(2, cacheableUsers)) as List<Any>
        }
    }

    /**
     * 메모리 레벨 유저 업서트, 메모리에 추가됐거나 변경된 [CurrentUser]만 반환
     */
    fun upsertUsersToMemCache(users: ArrayList<UserCacheParams>): List<CurrentUser> {
        Logger2.debugFormat(">> UserDataSource::upsertUserToMemCache()")
        val cacheableUsers = filterCacheable(users)
        if (cacheableUsers.isEmpty()) return emptyList()

        // The lock makes each read-compare-write on a user atomic, which the concurrent map alone
        // would not.
        lock.withLock {
            val insertedOrUpdated = mutableListOf<CurrentUser>()
            for (item in cacheableUsers) {
                val userId = item.user.authUser.userId
                val existingItem = userCache[userId]

                // An uncached user is always inserted. A cached one is replaced only if the new
                // timestamp is strictly later and the JSON differs. For example, if the cached
                // time is 100, an update at 100 is ignored, and one at 120 with identical JSON is
                // ignored too.
                if (existingItem == null) {
                    // The map stores a fresh CurrentUser built from the auth user, while the
                    // returned list holds the caller's own object.
                    userCache[userId] = item.withUser(CurrentUser(item.user.authUser))
                    insertedOrUpdated.add(item.user)
                } else if (
                    item.updatedAt > existingItem.updatedAt &&
                    existingItem.user.toJsonObject() != item.user.toJsonObject()
                ) {
                    userCache[userId] = item.withUser(CurrentUser(item.user.authUser))
                    insertedOrUpdated.add(item.user)
                }
            }
            return insertedOrUpdated
        }
    }

    companion object {
        /**
         * 캐시 저장 대상 채널만 필터링 (GroupChannel, FeedChannel)
         */
        fun filterCacheable(users: ArrayList<UserCacheParams>): ArrayList<UserCacheParams> =
            users.filterTo(arrayListOf()) { it.channel is GroupChannel || it.channel is FeedChannel }
    }
}
