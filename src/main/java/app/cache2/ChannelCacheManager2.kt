/*
 * Keeps one in-memory BaseChannel per channel URL and merges newer channel data into that existing
 * instance rather than replacing it, so code holding the cached object sees updates. Lookups read
 * the map first and can fall back to a database task. Writes go through cacheChannel, and upserts
 * may also queue a database filter job. The ConcurrentHashMap serves reads without locking, while
 * a ReentrantLock serializes check-then-insert steps and database fallbacks.
 */
package app.cache2

import channel.BaseChannel
import channel.ChannelStatus
import channel.FeedChannel
import channel.GroupChannel
import app.channel.OpenChannel
import app.connection.ConnectionContext
import app.datasource.BaseDataSource
import app.db.DaoContext
import app.log.Logger2
import app.request.PendingRequestMap
import app.util2.getBooleanOrDefault
import app.util2.getStringOrThrow
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ChannelCacheManager2(
    private val context: ConnectionContext,
    private val dataSource: DbManager,
    private val channelFactory: (ChannelStatus, JsonObject) -> BaseChannel
) : BaseDataSource<BaseChannel>(4), ResultCallback {

    internal companion object {
        /**
         * Applies payload to channel in place, then sets channel.dirty to the payload's flag. A
         * dirty payload is ignored when the channel is clean: channel.dirty=false with dirty=true
         * returns at once, while channel.dirty=true with dirty=false applies the payload and
         * clears the flag. Types other than OPEN, FEED and GROUP, and a channel whose class does
         * not match its type, are left unchanged.
         */
        fun updateChannelPayload(
            channel: BaseChannel,
            payload: JsonObject,
            dirty: Boolean
        ) {
            Logger2.debug("updateChannelPayload. channel dirty: ${channel.dirty}, payload dirty: $dirty")
            if (dirty && !channel.dirty) return

            when (channel.type) {
                ChannelStatus.OPEN -> {
                    if (channel is OpenChannel) {
                        channel.updateFromJson(payload, false)
                        channel.dirty = dirty
                    }
                }
                ChannelStatus.FEED -> {
                    if (channel is FeedChannel) {
                        channel.updateFromJson(payload, false)
                        channel.dirty = dirty
                    }
                }
                ChannelStatus.GROUP -> {
                    if (channel is GroupChannel) {
                        val isEphemeral = payload.getBooleanOrDefault("is_ephemeral", false)
                        // A clean ephemeral payload keeps the channel's own last message and unread counts.
                        if (isEphemeral && !dirty) {
                            // Copying the channel's own values into the payload makes
                            // updateFromJson write them back unchanged. With no visible last
                            // message, any last_message already in the payload is used.
                            val lastMessage = channel.visibleLastMessage
                            if (lastMessage != null) {
                                payload.add("last_message", lastMessage.toJson())
                            }
                            payload.addProperty(
                                "unread_message_count",
                                channel.unreadMessageCount
                            )
                            payload.addProperty(
                                "unread_mention_count",
                                channel.unreadMentionCount
                            )
                        }
                        channel.updateFromJson(payload, false)
                        channel.dirty = dirty
                    }
                }
                else -> return
            }
        }
    }

    private val sequence: PendingRequestMap<BaseChannel> = PendingRequestMap(1)
    private val channelMap: ConcurrentMap<String, BaseChannel> = ConcurrentHashMap()
    /**
     * Must be reentrant: findChannel and upsertChannels2 call cacheChannel, and
     * createOrUpdateChannel2 calls findChannel, while already holding it.
     */
    private val lock = ReentrantLock()

    /**
     * Merges obj into the cached or database-loaded channel for its channel_url and returns that
     * instance. When neither exists it returns a new channel from channelFactory, which this
     * method does not put into channelMap.
     */
    fun createOrUpdateChannel2(
        type: ChannelStatus,
        obj: JsonObject,
        dirty: Boolean
    ): BaseChannel {
        lock.withLock {
            val channelUrl = obj.getStringOrThrow("channel_url")
            Logger2.debug(">> LocalCacheManager::createOrUpdateChannel() channel type=$type, channel url=$channelUrl, dirty=$dirty")

            val channel = findChannel(channelUrl, true)
            return if (channel != null) {
                updateChannelPayload(channel, obj, dirty)
                channel
            } else {
                channelFactory.invoke(
                    /* type = */ type,
                    /* data = */ obj
                )
            }
        }
    }

    internal fun getChannels(): List<BaseChannel> {
        return channelMap.values.toList()
    }

    internal fun loadChannel(channelUrl: String): BaseChannel? {
        return addDbJob(task = ChannelLookupTask(channelUrl, 2))
    }

    /**
     * Returns the canonical instance for channel.url, so callers must use the return value. If
     * none is cached, channel itself is stored; getOrPut under the lock covers another thread
     * inserting after the unlocked read. With caching disabled the argument comes back untouched.
     */
    internal fun cacheChannel(channel: BaseChannel): BaseChannel {
        if (context.isCacheDisabled()) return channel

        val old = channelMap[channel.url]
            ?: let {
                lock.withLock {
                    channelMap.getOrPut(key = channel.url, defaultValue = { channel })
                }
            }

        // Identity hashes compare objects, not contents, so a channel that was just inserted
        // equals old and nothing is merged. Example: caching B while A is stored merges B's JSON
        // into A with B's dirty flag and returns A.
        val oldHash = System.identityHashCode(old)
        val newHash = System.identityHashCode(channel)
        Logger2.debug("channel: ${old.url}, previous: $oldHash, new: $newHash")
        if (oldHash != newHash) {
            Logger2.debug("different instance case: (${channel.url}, ${channel.name})")
            updateChannelPayload(
                channel = old,
                payload = channel.toJson(target = JsonObject()),
                dirty = channel.dirty
            )
        }
        return old
    }

    /**
     * MEMORY caches every channel. DB merges only channels already cached, passes the rest through
     * unchanged and queues a database job with them. MEMORY_AND_DB caches all of them and queues
     * the job. The result keeps input order.
     */
    internal fun upsertChannels2(
        channels: List<BaseChannel>,
        upsertType: StorageTarget
    ): List<BaseChannel> {
        lock.withLock {
            Logger2.debug(
                ">> ChannelDataSource::upsertChannels() ${channels.size}, " +
                        channels.map { System.identityHashCode(it) }
            )
            return when (upsertType) {
                StorageTarget.MEMORY ->
                    channels.map { channel ->
                        cacheChannel(channel = channel)
                    }

                StorageTarget.DB -> {
                    val upsert = channels.map { channel ->
                        when {
                            channelMap[channel.url] != null -> cacheChannel(channel)
                            else -> channel
                        }
                    }
                    addDbJob(task = ChannelFilterQuery(upsert, this, 0), autoUpsert = true)
                    upsert
                }

                StorageTarget.MEMORY_AND_DB -> {
                    val upsert = channels.map { channel ->
                        cacheChannel(channel = channel)
                    }
                    addDbJob(task = ChannelFilterQuery(upsert, this, 1), autoUpsert = true)
                    upsert
                }
            }
        }
    }

    /**
     * Reads the map without the lock first, then rechecks under the lock before any database load,
     * so two threads that miss together do not both load. Returns null without touching the
     * database when loadFromDb is false or caching is not enabled; a loaded channel is registered
     * through cacheChannel.
     */
    override fun findChannel(channelUrl: String, loadFromDb: Boolean): BaseChannel? {
        channelMap[channelUrl]?.let { return@findChannel it }
        if (!loadFromDb || !context.isCacheEnabled) {
            return null
        }
        return lock.withLock {
            channelMap[channelUrl] ?: let {
                addDbJob(task = ChannelLookupTask(channelUrl, 2))?.apply {
                    cacheChannel(channel = this)
                }
            }
        }
    }

    override fun getCacheState(): ConnectionContext {
        return context
    }

    override fun getDatabase(): DaoContext {
        return dataSource.getMessageQuery()
    }

    override fun getDbState(): DbManager {
        return dataSource
    }

    override fun getPendingMigrations(): Set<Any> {
        return emptySet()
    }
}
