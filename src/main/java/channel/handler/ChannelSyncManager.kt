/*
 * Keeps the local cache filled with group channels by running, per list order, a paged query sync
 * and a changelogs sync, each on its own short-lived single-thread executor. Progress lives in
 * SendbirdPreferences: the urls synced per order, one global completion flag and the order that
 * completed, and the constructor reloads these urls to derive each order's oldest channel.
 * startChannelSync2 is the entry point, but it only runs query syncs that createChannelSync has
 * already registered. Each fetched page flows through saveSyncedChannels into the url sets and
 * oldest data, and setSyncCompleted ends all query syncs. Per-order locks guard the oldest data,
 * while @Synchronized methods serialize starting and stopping.
 */
package channel.handler

import app.cache2.ChannelCacheManager2
import app.channel.sync.ChannelChangeLogsSync
import app.channel.sync.ChannelSync
import app.channel.sync.SyncStatus
import app.chat.params.ChangelogQueryParams
import app.chat.params.GroupChannelListQueryParams
import app.chat.query.ChannelListOrder
import app.chat.query.GroupChannelListQuery
import app.chat.query.HiddenChannelFilter
import app.chat.query.MyMemberStateFilter
import app.chat.query.PublicChannelFilter
import app.chat.query.UnreadChannelFilter
import app.connection.ConnectionContext
import app.log.LogLevel
import app.log.LogTag
import app.log.Logger2
import app.sendbird.cache.SendbirdPreferences
import app.stats.StatManager
import app.sync.getChannelSyncTokenKey
import app.task.NamedThreadFactory
import auth2.AuthClient
import channel.AiAgentChannelFilter
import channel.ChannelTypeFilter
import channel.DeskChannelFilter
import channel.GroupChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Runs the channel sync and the changelogs sync per [ChannelListOrder]
 * while [ConnectionContext.useCache] is enabled.
 * */
internal class ChannelSyncManager(
    private val context: ConnectionContext,
    private val channelHandler: ChannelEventHandler,
    private val channelRepository: ChannelCacheManager2,
    private val statCollectorManager: StatManager
) : ChannelSyncHandler {

    /**
     * One flag is shared by all orders, and a missing value counts as not complete.
     */
    private fun isChannelSyncComplete(): Boolean {
        return SendbirdPreferences.localCacheStore
            .getBoolean("KEY_CHANNEL_SYNC_COMPLETE") ?: false
    }

    // Random suffix of letters and digits.
    private val connectionHandlerId: String = run {
        // 62 possible characters with 8 random picks give a fresh id per instance, under which the
        // connection handler is subscribed and later removed by clearCacheEntry.
        val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        "CSM_CONNECTION_HANDLER_ID_${generateSequence { chars.random() }.take(8).joinToString("")}"
    }

    /**
     * Floor for the page size in buildChannelListQuery: a query limit of 20 becomes 100, while 150
     * stays 150.
     */
    private val minimumLimit: Int = 100

    /**
     * Holds one registered query sync per order. createChannelSync replaces an entry only when it
     * is not RUNNING, and stopQuerySync2 empties the map.
     */
    private val querySyncs: ConcurrentHashMap<ChannelListOrder, ChannelSync> =
        ConcurrentHashMap()
    /**
     * An entry is removed when its sync callback fires, and while an entry is CREATED or RUNNING,
     * startChangelogsSync will not create another.
     */
    private val changelogSyncs: ConcurrentHashMap<ChannelListOrder, ChannelChangeLogsSync> =
        ConcurrentHashMap()

    /**
     * Urls already fetched per order before completion, mirrored to preferences as comma-joined
     * strings and used to find each order's oldest channel.
     */
    private val syncedChannelUrls = ConcurrentHashMap<ChannelListOrder, Set<String>>()
    /**
     * Read and written under the orderLocks entry of the same order.
     */
    private val oldestChannelData = ConcurrentHashMap<ChannelListOrder, GroupChannelSortData>()
    /**
     * One lock object per enum constant, indexed by numValue, so every order's numValue must fall
     * between 0 and the number of orders minus one.
     */
    private val orderLocks = ChannelListOrder.values().map { Any() }
    /**
     * Orders whose query sync has been submitted, and stopQuerySync2 clears it.
     */
    private val runningQueryOrders = mutableSetOf<ChannelListOrder>()

    init {
        if (isChannelSyncComplete()) {
            Logger2.logDebug(LogTag.CHANNEL_SYNC, "Not loading any synced channel urls. sync is already complete.")
        } else {
            val preferences = SendbirdPreferences.localCacheStore
            // The empty-string check matters because "".split(",") yields one blank url; a stored
            // "a,b" becomes the set {a, b}.
            preferences.getString("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")?.takeIf { it.isNotEmpty() }?.let {
                val urls = it.split(",")
                Logger2.logFormatted(LogTag.CHANNEL_SYNC, "last message : ${urls.joinToString(prefix = "[", postfix = "]")}")
                syncedChannelUrls[ChannelListOrder.LATEST_LAST_MESSAGE] = urls.toSet()
            }
            preferences.getString("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")?.takeIf { it.isNotEmpty() }?.let {
                val urls = it.split(",")
                Logger2.logFormatted(LogTag.CHANNEL_SYNC, "chronological : ${urls.joinToString(prefix = "[", postfix = "]")}")
                syncedChannelUrls[ChannelListOrder.CHRONOLOGICAL] = urls.toSet()
            }
            preferences.getString("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")?.takeIf { it.isNotEmpty() }?.let {
                val urls = it.split(",")
                Logger2.logFormatted(LogTag.CHANNEL_SYNC, "alpha: ${urls.joinToString(prefix = "[", postfix = "]")}")
                syncedChannelUrls[ChannelListOrder.CHANNEL_NAME_ALPHABETICAL] = urls.toSet()
            }

            // Oldest data is recomputed from the restored sets under each order's lock, and an
            // order with no restored urls gets no entry.
            synchronized(orderLocks[ChannelListOrder.LATEST_LAST_MESSAGE.numValue]) {
                setupOldestChannelData(ChannelListOrder.LATEST_LAST_MESSAGE)
            }
            synchronized(orderLocks[ChannelListOrder.CHRONOLOGICAL.numValue]) {
                setupOldestChannelData(ChannelListOrder.CHRONOLOGICAL)
            }
            synchronized(orderLocks[ChannelListOrder.CHANNEL_NAME_ALPHABETICAL.numValue]) {
                setupOldestChannelData(ChannelListOrder.CHANNEL_NAME_ALPHABETICAL)
            }
        }
    }

    @Synchronized
    override fun startChannelSync2() {
        Logger2.logLowestPriority(
            LogTag.CHANNEL_SYNC,
            Pair(LogLevel.DEBUG, ">> ChannelSyncManager::startChannelSync(). useCache: ${context.useCache.get()}, userId: ${context.currentUser?.userId}"),
            Pair(LogLevel.INTERNAL, ">> ChannelSyncManager::startChannelSync(). useCache: ${context.useCache.get()}, disabled: false, userId: ${context.currentUser?.userId}")
        )

        // With caching off, every sync is stopped and the connection handler unsubscribed.
        if (context.useCache.get()) {
            // Without a user, the method stops and returns before subscribing any connection
            // handler.
            if (context.isCurrentUserMissing()) {
                Logger2.logDebug(
                    LogTag.CHANNEL_SYNC,
                    "-- return (A user is not exists. Connection must be made first.)"
                )
                stopChannelSync2()
                return
            }

            (context.authContext as AuthClient).connectionManager.connectionHandlers
                .subscribe(ChannelSyncConnectionHandler(this), connectionHandlerId, true)

            val preferences = SendbirdPreferences.localCacheStore.preferences
            // The order is read only when the key exists and the preferences object is non-null;
            // otherwise it stays null.
            val fastestOrderValue: Int? =
                if (preferences != null && preferences.contains("KEY_FASTEST_COMPLETED_ORDER")) {
                    preferences.getInt("KEY_FASTEST_COMPLETED_ORDER", 0)
                } else {
                    null
                }
            // A stored number that matches no order falls back to LATEST_LAST_MESSAGE.
            val fastestOrder: ChannelListOrder? = fastestOrderValue?.let { value ->
                ChannelListOrder.values().firstOrNull { it.numValue == value } ?: ChannelListOrder.LATEST_LAST_MESSAGE
            }
            // Once complete, only the stored order's changelogs resume and no query sync restarts.
            // If completion is set but no order is stored, the else branch runs: startQuerySync2
            // returns at once, yet changelogs still start for each registered order.
            if (isChannelSyncComplete() && fastestOrder != null) {
                startChangelogsSync(fastestOrder)
            } else {
                querySyncs.forEach { (order, channelSync) ->
                    Logger2.logDebug(
                        LogTag.CHANNEL_SYNC,
                        "order: ${order}, channelSync running: ${channelSync}"
                    )

                    // A registered sync is restarted unless it is both marked as submitted here
                    // and reports RUNNING; for example, an order still in the set whose sync has
                    // finished is started again.
                    if (!runningQueryOrders.contains(order) || channelSync.status != SyncStatus.RUNNING) {
                        startQuerySync2(channelSync, order)
                    }

                    // Called for every registered order, relying on startChangelogsSync to skip
                    // duplicates.
                    startChangelogsSync(order)
                }
            }
        } else {
            stopChannelSync2()
        }
    }

    /**
     * This is the per-page callback wired in startQuerySync2, and it is ignored once sync is
     * complete. It merges the new urls into a copy of the order's set, replaces the map entry,
     * rewrites the whole set to preferences and recomputes the oldest data under the order's lock.
     */
    fun saveSyncedChannels(order: ChannelListOrder, added: ArrayList<String>) {
        val syncComplete = isChannelSyncComplete()
        Logger2.logDebug(LogTag.CHANNEL_SYNC, "syncDone: ${syncComplete}, order : $order, added : ${added.size}")
        if (syncComplete) return

        // Copying before adding means a set already handed out is never changed in place.
        val addedAll = syncedChannelUrls[order]?.toMutableSet() ?: mutableSetOf<String>()
        addedAll.addAll(added)
        syncedChannelUrls[order] = addedAll

        // CHRONOLOGICAL and every other unlisted order, such as METADATA_VALUE_ALPHABETICAL, share
        // the chronological key.
        val key = when (order) {
            ChannelListOrder.LATEST_LAST_MESSAGE -> "KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE"
            ChannelListOrder.CHANNEL_NAME_ALPHABETICAL -> "KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL"
            else -> "KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL"
        }
        SendbirdPreferences.localCacheStore.putString(key, addedAll.filterNotNull().joinToString(","))

        synchronized(orderLocks[order.numValue]) {
            setupOldestChannelData(order)
        }
    }

    /**
     * Keeps only the caller's order, its limit (raised to minimumLimit) and, for metadata
     * ordering, its metaDataKey. Every filter is set to ALL, AI agent and desk channels are
     * included, and paging resumes from the token stored for the order, or an empty string when
     * none is stored.
     */
    fun buildChannelListQuery(query: GroupChannelListQuery): GroupChannelListQuery {
        val token = SendbirdPreferences.localCacheStore
            .getString(getChannelSyncTokenKey(query.order)) ?: ""

        val params = GroupChannelListQueryParams(
            query.order,
            true,
            true,
            true,
            ChannelTypeFilter.ALL,
            MyMemberStateFilter.ALL,
            PublicChannelFilter.ALL,
            HiddenChannelFilter.ALL,
            UnreadChannelFilter.ALL,
            null,
            null,
            null,
            null,
            null,
            max(query.limit, minimumLimit)
        )
        // Chat notifications follow the stored changelog flag, defaulting to false, and only for
        // LATEST_LAST_MESSAGE.
        when (query.order) {
            ChannelListOrder.LATEST_LAST_MESSAGE -> {
                params.showChatNotifications = SendbirdPreferences.localCacheStore
                    .getBoolean("KEY_CHANGELOG_INCLUDE_CHAT_NOTIFICATIONS") ?: false
            }
            ChannelListOrder.METADATA_VALUE_ALPHABETICAL -> {
                params.metaDataKey = query.metaDataKey
            }
            else -> {
                // nothing
            }
        }
        params.aiAgentChannelFilter = AiAgentChannelFilter.INCLUDE
        params.deskChannelFilter = DeskChannelFilter.INCLUDE

        val channelListQuery = GroupChannelListQuery(context, channelHandler, params)
        channelListQuery.token = token
        return channelListQuery
    }

    /**
     * Builds a sync with the id "csm_<order>" but does not start it. It is stored when the order
     * has no sync yet or the current one is not RUNNING; otherwise the new sync is dropped and the
     * running one keeps going.
     */
    @Synchronized
    fun createChannelSync(query: GroupChannelListQuery) {
        Logger2.logDebug(LogTag.CHANNEL_SYNC, "createChannelSync. query order: ${query.order}")

        val channelSync = ChannelSync(
            context = context,
            channelHandler = channelHandler,
            query = buildChannelListQuery(query),
            instanceIdentifier = "csm_${query.order}"
        ).apply {
            useCache = false
        }

        val order = query.order
        if (querySyncs[order]?.status != SyncStatus.RUNNING) {
            Logger2.logDebug(LogTag.CHANNEL_SYNC, "set new channelSync for order: ${query.order}")
            querySyncs[order] = channelSync
        }
    }

    /**
     * Returns null until setupOldestChannelData has found at least one cached channel for the
     * order.
     */
    fun getOldestChannelData(order: ChannelListOrder) = synchronized(orderLocks[order.numValue]) {
        oldestChannelData[order]
    }

    /**
     * Marks the whole sync complete whichever order finishes, and each call overwrites the stored
     * order with its own. Only the persisted url strings are removed, so the in-memory url sets
     * remain.
     */
    fun setSyncCompleted(order: ChannelListOrder) {
        Logger2.logDebug(
            LogTag.CHANNEL_SYNC,
            ">> ChannelSyncManager::setSyncCompleted() order=$order"
        )

        val preferences = SendbirdPreferences.localCacheStore

        // Update the completion flag for this sync.
        preferences.putBoolean("KEY_CHANNEL_SYNC_COMPLETE", true)

        // Update the fastest completed order for subsequent syncs.
        val orderValue = order.numValue
        // Written through the raw editor, so nothing is stored when that object is null, and
        // startChannelSync2 then sees no completed order.
        preferences.preferences?.edit()?.putInt("KEY_FASTEST_COMPLETED_ORDER", orderValue)?.apply()

        // Clear the synced channel urls.
        preferences.remove("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")
        preferences.remove("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")
        preferences.remove("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")

        // Stop current sync.
        stopQuerySync2()
    }

    /**
     * Callers hold orderLocks[order]. After completion it does nothing. Otherwise it looks up each
     * synced url in the cache, drops misses and non-group channels, and keeps the previous entry
     * when none remain. For example, with urls {a, b, c} and c not cached, only a and b are
     * compared.
     */
    fun setupOldestChannelData(order: ChannelListOrder) {
        Logger2.debugFormat("setupOldestChannelComparisonData: $order, syncCompleted: ${isChannelSyncComplete()}")

        if (!isChannelSyncComplete()) {
            val cachedChannels = syncedChannelUrls[order]
                ?.mapNotNull { channelRepository.getChannelFromCache(it) as? GroupChannel }
                ?: emptyList()

            // The channel that sorts last under this order's comparator is taken as the oldest.
            cachedChannels
                .sortedWith(Comparator { left, right -> GroupChannel.compare(left, right, order) })
                .lastOrNull()
                ?.let { channel ->
                    oldestChannelData[order] = GroupChannelSortData(
                        channel.messageId,
                        channel.createdAt,
                        channel.lastMessage,
                        channel.name,
                        channel.url
                    )
                    Logger2.debug("new oldest data for $order = ${oldestChannelData[order]}")
                }
        }
    }

    /**
     * Runs under the instance monitor, and a finished entry for the order is simply replaced by a
     * new sync.
     */
    @Synchronized
    fun startChangelogsSync(order: ChannelListOrder) {
        Logger2.logDebug(LogTag.CHANNEL_SYNC, "ChannelChangeLogsSync start: $order")

        changelogSyncs[order]?.status?.let {
            if (it in listOf(SyncStatus.CREATED, SyncStatus.RUNNING)) {
                //Avoid duplicate start.
                Logger2.logDebug(LogTag.CHANNEL_SYNC, "ChannelChangeLogsSync already running: $order")
                return
            }
        }

        val changelogQueryParams = ChangelogQueryParams(
            includeChatNotifications = false,
            aiAgentChannelFilter = AiAgentChannelFilter.EXCLUDE,
            deskChannelFilter = DeskChannelFilter.EXCLUDE
        )

        // The values given to the constructor are overwritten here: the notification flag comes
        // from preferences, defaulting to false, and AI agent and desk channels are included,
        // matching buildChannelListQuery.
        val params = changelogQueryParams.apply {
            this.includeChatNotifications = SendbirdPreferences.localCacheStore
                .getBoolean("KEY_CHANGELOG_INCLUDE_CHAT_NOTIFICATIONS") ?: false
            this.aiAgentChannelFilter = AiAgentChannelFilter.INCLUDE
            this.deskChannelFilter = DeskChannelFilter.INCLUDE
        }

        // The callback removes the entry first, so the restart below finds no entry and builds a
        // fresh sync. Once complete, each successful run therefore starts the next; before
        // completion, one run follows each start.
        val channelChangeLogsSync = ChannelChangeLogsSync(
            context = context,
            channelHandler = channelHandler,
            params = params,
            syncCallback = { result, _ ->
                changelogSyncs.remove(order)
                if (result.isSuccess && isChannelSyncComplete()) {
                    startChangelogsSync(order)
                }
            }
        ).apply {
            useCache = false
        }

        // Registered before submission so that a concurrent start sees the entry and returns.
        changelogSyncs[order] = channelChangeLogsSync

        // Each call makes a new executor. shutdown in finally lets the submitted task finish
        // before the thread ends, and a rejected submit removes the entry so a later call can
        // retry.
        val executor = Executors.newSingleThreadExecutor(NamedThreadFactory("csm-clse"))
        try {
            executor.submit(Runnable { channelChangeLogsSync.start() })
        } catch (ex: Exception) {
            Logger2.logFormatted(LogTag.CHANNEL_SYNC, "submit changelogsSync for $order  error: ${Logger2.stackTraceString(ex)}.")

            changelogSyncs.remove(order)
            return
        } finally {
            executor.shutdown()
        }
    }

    /**
     * Does nothing once sync is complete. Each page's added urls go to saveSyncedChannels.
     */
    fun startQuerySync2(channelSync: ChannelSync, order: ChannelListOrder) {
        Logger2.logDebug(LogTag.CHANNEL_SYNC, ">> ChannelSyncManager::startQuerySync() order=$order. syncCompleted: ${isChannelSyncComplete()}")

        if (isChannelSyncComplete()) return

        if (!syncedChannelUrls.containsKey(order)) {
            syncedChannelUrls[order] = HashSet<String>()
        }

        runningQueryOrders.add(order)

        val executor = Executors.newSingleThreadExecutor(
            NamedThreadFactory(
                "csm-cse"
            )
        )
        try {
            executor.submit(
                Runnable { channelSync.start { addedUrls -> saveSyncedChannels(order, addedUrls) } }
            )

        } catch (ex: Exception) {
            Logger2.logFormatted(LogTag.CHANNEL_SYNC, "submit channelSync for $order error: ${Logger2.stackTraceString(ex)}.")

            // On a failed submit, a replacement is registered from the same query, rebuilt with
            // the token read again, and the order is unmarked so startChannelSync2 will try it
            // again.
            createChannelSync(channelSync.query)
            runningQueryOrders.remove(order)
            return
        } finally {
            executor.shutdown()
        }
    }

    fun stopChangelogsSync2() {
        Logger2.logDebug(LogTag.CHANNEL_SYNC, ">> ChannelSyncManager::stopChangelogsSync(). sync done: ${isChannelSyncComplete()}")
        // Every changelog sync is stopped and the map emptied, so the next startChangelogsSync
        // creates new ones.
        changelogSyncs.forEach { (_, changelogSync) -> changelogSync.stopSync() }
        changelogSyncs.clear()
    }

    @Synchronized
    fun stopChannelSync2() {
        // Persisted progress is kept, and resuming requires startChannelSync2 to run again.
        Logger2.logDebug(LogTag.CHANNEL_SYNC, ">> ChannelSyncManager::stopChannelSync(). sync done: ${isChannelSyncComplete()}")
        stopQuerySync2()
        stopChangelogsSync2()
        clearCacheEntry()
    }

    fun stopQuerySync2() {
        Logger2.logDebug(LogTag.CHANNEL_SYNC, ">> ChannelSyncManager::stopQuerySync(). sync done: ${isChannelSyncComplete()}")

        // Clearing the registered syncs means createChannelSync must run again before
        // startChannelSync2 can start a query sync for any order.
        querySyncs.forEach { (_, channelSync) -> channelSync.stopSync() }
        querySyncs.clear()
        runningQueryOrders.clear()
    }

    // Removes the connection handler registered in startChannelSync2.
    private fun clearCacheEntry() {
        val connectionHandlers = (context.authContext as AuthClient).connectionManager.connectionHandlers
        // The subscriber map is locked on its own monitor while the handler id is removed.
        synchronized(connectionHandlers.subscribers) {
            connectionHandlers.subscribers.remove(connectionHandlerId)
        }
    }
}
