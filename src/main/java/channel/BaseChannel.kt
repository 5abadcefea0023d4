/*
 * Holds the state every channel kind shares: identity (url, name, creation time), display flags, a
 * metadata cache, and timestamps that order operator and pinned-message updates. It also converts
 * that state to and from JSON. Equality and hashing use only url. The runtime class picks the
 * channel type, and checkNotFeed uses that type so feed channels refuse several group-only
 * getters. toJson and toString skip those getters for FeedChannel so they do not throw. Time
 * guards in updateOperators and updatePinnedMessage2 drop any update whose timestamp is not newer
 * than the last one accepted.
 */
package channel

import cache.MetaDataCache
import collections.CollectionUtils
import com.google.gson.JsonObject
import connection.ConnectionContext
import exception.ChannelException
import extensions.addIf
import extensions.addIfNotNull
import extensions.getBooleanOrDefault
import extensions.getJsonObjectOrDefault
import extensions.getJsonObjectOrNull
import extensions.getListOrNull
import extensions.getLongOrDefault
import extensions.getLongOrNull
import extensions.getStringOrDefault
import extensions.toJsonObject
import extensions.toStringMap
import app.callbacks.CommonUtils
import channel.handler.ChannelEventHandler
import app.log.Logger2
import app.message3.FileUploader
import app.message.BaseMessage2

internal sealed class BaseChannel constructor(
    json: JsonObject,
    val client: ChannelEventHandler,
    val context: ConnectionContext,
    val messageManager: FileUploader,
) {
    /**
     * Compares url only, so subclass does not matter; because FeedChannel forwards url to its
     * wrapped group channel, a FeedChannel equals that group channel.
     */
    final override fun equals(other: Any?): Boolean {
        return if (other != null && other is BaseChannel) {
            url == other.url
        } else {
            false
        }
    }

    final override fun hashCode(): Int {
        // Hashes url alone, the same field equals compares.
        return CollectionUtils.hashOf(url)
    }

    /**
     * Kept in milliseconds: updateFromJson multiplies the JSON seconds value by 1000 and toJson
     * divides back, so created_at 1700 is stored as 1700000.
     */
    open var createdAt: Long = 0

    open var name = ""

    open var url = ""

    /**
     * This getter and the next three, plus latestPinnedMessage and pinnedMessageIds, call
     * checkNotFeed, so reading them on a FeedChannel throws ChannelException; setters are
     * unchecked, which lets updateFromJson assign them.
     */
    var coverUrl = ""
        get() {
            checkNotFeed()
            return field
        }

    var data = ""
        get() {
            checkNotFeed()
            return field
        }

    var frozen = false
        get() {
            checkNotFeed()
            return field
        }

    var ephemeral = false
        get() {
            checkNotFeed()
            return field
        }

    open val subtype: MyRole
        get() = MyRole.NONE

    /**
     * Derived from the runtime class: ChannelManager gives OPEN, FeedChannel gives FEED, and every
     * other subclass falls to GROUP; checkNotFeed depends on this mapping.
     */
    val type: ChannelStatus
        get() {
            return when (this) {
                is ChannelManager -> {
                    ChannelStatus.OPEN
                }

                is FeedChannel -> {
                    ChannelStatus.FEED
                }

                else -> {
                    ChannelStatus.GROUP
                }
            }
        }

    var dirty = false

    /**
     * Timestamp of the last accepted operator update; starting at 0 means the first positive ts is
     * accepted.
     */
    var operatorsUpdatedAt = 0L
    /**
     * Timestamp of the last pinned-message update that carried a ts; updates without one leave it
     * unchanged.
     */
    var lastPinnedTs = 0L

    var timestamp: Long? = null

    /**
     * Accepts only a strictly newer ts: with operatorsUpdatedAt 500, ts 500 returns false and ts
     * 501 stores 501 and returns true. Synchronized so two callers cannot both pass the check with
     * the same stamp.
     */
    @Synchronized
    open fun updateOperators(operators: List<MemberInfo>, ts: Long): Boolean {
        if (ts <= operatorsUpdatedAt) {
            return false
        }
        operatorsUpdatedAt = ts
        return true
    }

    /**
     * Rebuilds pinned state from json: a missing latest_pinned_message sets latestPinnedMessage to
     * null, and missing pinned_message_ids becomes an empty list, so absent keys clear earlier
     * values.
     */
    @Synchronized
    fun updatePinnedMessage2(json: JsonObject, ts: Long? = null): Boolean {
        val latestPinnedMessageJson = json.getJsonObjectOrNull("latest_pinned_message")
        val pinnedMessageIds = json.getListOrNull("pinned_message_ids") ?: emptyList()
        Logger2.debug(
            "updatePinnedMessage()." +
                    " ts: $ts," +
                    " latest_pinned_message:$latestPinnedMessageJson," +
                    " pinned_message_ids:$pinnedMessageIds"
        )
        // A null ts skips the ordering check, so calls like the one in updateFromJson always
        // overwrite pinned state without moving lastPinnedTs.
        if (ts != null) {
            if (ts <= lastPinnedTs) {
                return false
            }
            lastPinnedTs = ts
        }
        this.latestPinnedMessage =
            latestPinnedMessageJson?.let {
                // The message is built with this channel's url and type, so it is tied to the
                // channel that holds it.
                CommonUtils.createMessage(
                    context, client, it, url,
                    type
                )
            }

        this.pinnedMessageIds = pinnedMessageIds

        return true
    }

    // Cached metadata
    val metaDataCache: MetaDataCache = MetaDataCache(9)

    /**
     * Zero means unset: toJson writes it only when positive, and updateFromJson overwrites it only
     * when the key is present.
     */
    var messageCollectionLastAccessedAt: Long = 0

    val isGroupOrFeed: Boolean
        get() = this is GroupChannel || this is FeedChannel

    /**
     * True for every FeedChannel and for a GroupChannel that is not ephemeral. The FeedChannel
     * test comes first so the guarded ephemeral getter is never read on a feed.
     */
    val isActive: Boolean
        get() = isGroupOrFeed && (this is FeedChannel || !ephemeral)

    open var latestPinnedMessage: BaseMessage2? = null
        get() {
            checkNotFeed()
            return field
        }

    // This value can change on every pinned message update.
    @get:Synchronized
    open var pinnedMessageIds: List<*> = emptyList<String>()
        get() {
            checkNotFeed()
            return field
        }

    /**
     * An empty map returns before any work. Otherwise every entry goes through
     * metaDataCache.upsert with the same ts inside a single doTransaction call.
     */
    fun updateMetaData(metaDataMap: Map<String, String?>, ts: Long) {
        if (metaDataMap.isEmpty()) {
            return
        }

        val originalMap = LinkedHashMap<String, String?>()

        metaDataCache.doTransaction {
            // toMap iterates over a copy, so changes to the caller's map during the loop do not
            // affect it.
            metaDataMap.toMap().forEach { (key, value) ->
                val origin = metaDataCache[key]
                // origin is read before upsert and so holds the value being replaced; a key is
                // recorded only when upsert reports a change and it already had a value.
                if (metaDataCache.upsert(key, ts, value) && origin != null) {
                    originalMap[key] = origin
                }
            }
        }
    }

    /**
     * Throws when type resolves to FEED, which means only when this is a FeedChannel.
     */
    protected fun checkNotFeed() {
        if (type == ChannelStatus.FEED) {
            throw ChannelException(
                800111,
                "Operation not supported. The Feed Channel doesn't support this.",
                null
            )
        }
    }

    /**
     * Writes shared fields into the given json and returns it. created_at uses integer division,
     * so 1700999 ms becomes 1700. Metadata and its ts, the cache's maxTimeAt, are written only
     * when the snapshot is non-empty.
     */
    open fun toJson(json: JsonObject): JsonObject {
        json.addProperty("channel_url", url)
        json.addProperty("name", name)
        json.addProperty("created_at", createdAt / 1000)
        val metaData = metaDataCache.snapshot()
        if (metaData.isNotEmpty()) {
            json.add("metadata", metaData.toJsonObject())
            json.addProperty("ts", metaDataCache.maxTimeAt())
        }
        json.addIf("message_collection_last_accessed_at", messageCollectionLastAccessedAt) {
            messageCollectionLastAccessedAt > 0
        }
        // The guarded group-only fields are written only for non-feed channels, since reading them
        // on a FeedChannel would throw.
        if (this !is FeedChannel) {
            json.addProperty("cover_url", coverUrl)
            json.addProperty("data", data)
            json.addProperty("freeze", frozen)
            json.addProperty("is_ephemeral", ephemeral)
            json.addIfNotNull("latest_pinned_message", latestPinnedMessage?.toJson())
            // Reads the synchronized getter once, so the emptiness test and the written value come
            // from the same list.
            val pinnedIds = pinnedMessageIds
            json.addIf("pinned_message_ids", pinnedIds) { pinnedIds.isNotEmpty() }
        }
        return json
    }

    /**
     * Absent keys reset name, url, coverUrl, data and the flags to ""/false/0. Metadata and
     * last-accessed time change only when their keys are present.
     */
    open fun updateFromJson(json: JsonObject, ignoreUnread: Boolean) {
        url = json.getStringOrDefault("channel_url", "")
        name = json.getStringOrDefault("name", "")
        createdAt = json.getLongOrDefault("created_at", 0) * 1000L

        coverUrl = json.getStringOrDefault("cover_url", "")
        data = json.getStringOrDefault("data", "")
        frozen = json.getBooleanOrDefault("freeze", false)
        ephemeral = json.getBooleanOrDefault("is_ephemeral", false)

        // Metadata is applied only when both metadata and ts exist, and update takes that single
        // ts for the whole map.
        if (json.has("metadata") && json.has("ts")) {
            val metaData =
                json.getJsonObjectOrDefault("metadata", JsonObject()).toStringMap()
            val ts = json.getLongOrDefault("ts", 0)
            metaDataCache.update(metaData, ts)
        }

        val lastAccessedAt = json.getLongOrNull("message_collection_last_accessed_at")
        if (lastAccessedAt != null) {
            messageCollectionLastAccessedAt = lastAccessedAt
        }
        // Passes no ts, so pinned state from this JSON always replaces the current one.
        updatePinnedMessage2(json)
    }

    /**
     * The feed branch reads identity from groupChannel and omits the feed-guarded fields, which
     * would throw; the other branch also prints operatorsUpdatedAt.
     */
    override fun toString(): String {
        return if (this is FeedChannel) {
            val groupChannel = (this as FeedChannel).groupChannel
            "BaseChannel{" +
                "createdAt=${groupChannel.createdAt}" +
                ", url='${groupChannel.url}'" +
                ", name='${groupChannel.name}'" +
                ", isDirty=$dirty" +
                ", _cachedMetaData=${metaDataCache}" +
                ", messageCollectionLastAccessedAt='${messageCollectionLastAccessedAt}'" +
                "}"
        } else {
            "BaseChannel{" +
                "createdAt=${createdAt}" +
                ", url='${url}'" +
                ", name='${name}'" +
                ", coverUrl='${coverUrl}'" +
                ", data='${data}'" +
                ", isFrozen=${frozen}" +
                ", isEphemeral=${ephemeral}" +
                ", isDirty=$dirty" +
                ", _cachedMetaData=${metaDataCache}" +
                ", operatorsUpdatedAt='${operatorsUpdatedAt}'" +
                ", messageCollectionLastAccessedAt='${messageCollectionLastAccessedAt}'" +
                "}"
        }
    }

    /**
     * Same split as toString, adding type and leaving out operatorsUpdatedAt in both branches.
     */
    open fun describe(): String {
        return if (this is FeedChannel) {
            val groupChannel = (this as FeedChannel).groupChannel
            "BaseChannel{" +
                "createdAt=${groupChannel.createdAt}" +
                ", type=${type}" +
                ", url='${groupChannel.url}'" +
                ", name='${groupChannel.name}'" +
                ", isDirty=$dirty" +
                ", _cachedMetaData=${metaDataCache}" +
                ", messageCollectionLastAccessedAt=${messageCollectionLastAccessedAt}" +
                "}"
        }
        else {
            "BaseChannel{" +
                "createdAt=${createdAt}" +
                ", type=${type}" +
                ", url='${url}'" +
                ", name='${name}'" +
                ", coverUrl='${coverUrl}'" +
                ", data='${data}'" +
                ", isFrozen=${frozen}" +
                ", isEphemeral=${ephemeral}" +
                ", isDirty=$dirty" +
                ", _cachedMetaData=${metaDataCache}" +
                ", messageCollectionLastAccessedAt=${messageCollectionLastAccessedAt}" +
                "}"
        }
    }
}
