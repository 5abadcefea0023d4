/*
 * Runs one message-cache operation against a MessageDaoImpl, chosen by the integer type: deleting
 * or counting messages, merging a reaction or thread-info event into a stored message, or running
 * a DbOperation inside a transaction. primaryKey and payload are untyped and each use casts them,
 * so they must fit the chosen branch. The class also acts as a channel changelog callback, where
 * primaryKey is the ChannelSyncManager and payload the list order. It also serves as a startup
 * sync trigger through runSync, with a channel URL and a SyncConfig.
 */
package app.cache2

import channel.GroupChannel
import app.channel.event.ChangeType
import channel.handler.ChannelSortState
import channel.handler.ChannelSyncManager
import app.channel.sync.ChannelChangeLogsResult
import app.channel.sync.ChannelChangelogCallback
import app.chat.query.ChannelListOrder
import app.dao.DbOperation
import app.dao.base.AppPreferences
import app.db.DaoContext
import app.executor.ExecutorHolder
import app.executor.PushRegistry
import app.keys.SyncKeys
import app.log.LogTag
import app.log.Logger2
import app.message.BaseMessage2
import app.message.Reaction
import app.message.ReactionEvent
import app.message.ReactionOp
import app.message.SendStatus
import app.message.ThreadInfoEvent
import app.message3.MessageDaoImpl
import app.poll.PollEvent
import app.reflect.ReflectionGuard
import app.sendbird.cache.SendbirdPreferences
import app.stats.CacheResult
import app.stats.LoadType
import app.stats.StatEvent
import app.sync.SyncConfig
import app.ui2.StartupGate
import app.ui2.runInTransaction
import app.util2.StartupRunnable

internal class LocalCacheTask(
    val type: Int,
    val primaryKey: Any?,
    val payload: Any?,
) : DbQuery, ChannelChangelogCallback {

    /**
     * Builds the form that runSync reads: the channel URL as primaryKey and an optional SyncConfig
     * as payload, with type 7.
     */
    internal constructor(
        config: SyncConfig?,
        channelUrl: String
    ) : this(
        type = 7,
        primaryKey = channelUrl,
        payload = config
    )

    /**
     * Returns deleteAll's or count's value, the changed message or null for the reaction and
     * thread-info branches, and Unit for the transaction branches. Any type outside 0 to 4 takes
     * the else branch.
     */
    internal override fun query2(database: DaoContext): Any? {
        return when (type) {
            2 -> {
                val channelUrls = primaryKey as List<String>
                val sendingStatus = payload as SendStatus?
                (database as MessageDaoImpl).deleteAll(
                    channelUrls = channelUrls,
                    sendStatus = sendingStatus
                )
            }

            0 -> {
                val channelUrl = primaryKey as String
                val sendingStatus = payload as SendStatus?
                (database as MessageDaoImpl).count(
                    channelUrl = channelUrl,
                    sendingStatus = sendingStatus
                )
            }

            // Merges one reaction event into the locally stored message and writes the message
            // back. Ordered events apply only when they are not older than the stored reaction:
            // with a stored updatedAt of 100, an event at 100 applies and an event at 99 is
            // ignored. A missing reaction counts as 0.
            1 -> {
                val channelUrl = primaryKey as String
                val reactionEvent = payload as ReactionEvent
                var message: BaseMessage2? = null
                var sendNotification = false
                val dao = database as MessageDaoImpl
                val reactionNode = dao.getMessage2(reactionEvent.messageId, channelUrl)
                if (reactionNode != null &&
                    reactionNode.messageId == reactionEvent.messageId
                ) {
                    // Searched under the list's monitor so concurrent changes to the same
                    // message's reactions do not race the lookup.
                    val reaction = synchronized(reactionNode.reactions) {
                        reactionNode.reactions.firstOrNull {
                            it.reactionKey == reactionEvent.reactionKey
                        }
                    }
                    val byMe = reactionEvent.userId == reactionNode.context.currentUser?.userId
                    message = if (reactionEvent.ordered) {
                        if ((reaction?.updatedAt ?: 0L) <= reactionEvent.updatedAt) {
                            // For the current user's own event, byMe follows the op, true on ADD
                            // and false on DELETE. For another user's event it keeps the stored
                            // reaction's flag, or false if there is none.
                            val target = Reaction(
                                event = reactionEvent,
                                byMe = if (byMe) reactionEvent.op == ReactionOp.ADD else (reaction?.byMe
                                    ?: false),
                                changeBuffer = ChangeBuffer()
                            )
                            // ADD replaces an existing reaction or adds a new one. DELETE removes
                            // the reaction when ttl is 0 and otherwise replaces it with the
                            // reaction built from the event. A DELETE for an unknown reaction
                            // changes nothing.
                            when (reactionEvent.op) {
                                ReactionOp.ADD -> {
                                    if (reaction != null) {
                                        reactionNode.replaceReaction(reaction = target)
                                        sendNotification = true
                                        reactionNode
                                    } else {
                                        reactionNode.addReaction(reaction = target)
                                        sendNotification = true
                                        reactionNode
                                    }
                                }

                                ReactionOp.DELETE -> {
                                    if (reaction != null) {
                                        if (reactionEvent.ttl == 0L) {
                                            reactionNode.removeReaction(reaction = reaction)
                                            sendNotification = true
                                            reactionNode
                                        } else {
                                            reactionNode.replaceReaction(reaction = target)
                                            sendNotification = true
                                            reactionNode
                                        }
                                    } else null
                                }
                            }

                        } else null
                    } else {
                        // Unordered events go through Reaction.update, which reports whether the
                        // reaction changed. A DELETE that leaves no changeLogs removes the
                        // reaction from the message entirely.
                        if (reaction?.update(
                                event = reactionEvent,
                                byMe = byMe,
                                changeBuffer = ChangeBuffer()
                            ) == true
                        ) {
                            if (reactionEvent.op == ReactionOp.DELETE &&
                                reaction.changeLogs.isEmpty()
                            ) {
                                reactionNode.removeReaction(reaction = reaction)
                            }
                            sendNotification = true
                            reactionNode
                        } else {
                            // An ADD for an unknown reaction creates it. Any other unmatched event
                            // yields null, and nothing is written.
                            if (reaction == null && reactionEvent.op == ReactionOp.ADD) {
                                val target = Reaction(
                                    event = reactionEvent,
                                    byMe = byMe,
                                    changeBuffer = ChangeBuffer()
                                )
                                reactionNode.addReaction(reaction = target)
                                sendNotification = true
                                reactionNode
                            } else null
                        }
                    }
                }

                if (message != null) {
                    dao.upsertMessage(channelUrl, message)
                }

                // Every path that sets message also sets sendNotification, so this returns the
                // changed message, or null when nothing was applied.
                return if (sendNotification) message else null
            }

            // Runs a DbOperation on the writable database inside a transaction, with the channel
            // URL as messageId and the optional PollEvent as value. This branch and the else
            // branch differ only in target.
            3 -> {
                val channelUrl = primaryKey as String
                val input = payload as PollEvent?
                val dao = (database as MessageDaoImpl)
                dao.writableDb.runInTransaction(
                    DbOperation(
                        daoImpl = dao,
                        messageId = channelUrl,
                        value = input,
                        target = 7
                    )
                )
                Unit
            }

            4 -> {
                mergeMessageThreadInfo(database = database)
            }

            else -> {
                val channelUrl = primaryKey as String
                val input = payload as PollEvent?
                val dao = database as MessageDaoImpl
                dao.writableDb.runInTransaction(
                    DbOperation(
                        daoImpl = dao,
                        messageId = channelUrl,
                        value = input,
                        target = 6
                    )
                )
                Unit
            }

        }
    }

    /**
     * Looks the message up by the event's messageId and writes it back only when mergeThreadInfo
     * reports a change. Returns null when the message is not stored locally or nothing changed.
     */
    private fun mergeMessageThreadInfo(database: DaoContext): BaseMessage2? {
        val channelUrl = primaryKey as String
        val threadInfoEvent = payload as ThreadInfoEvent
        val dao = database as MessageDaoImpl
        val targetMessage = dao.getMessage2(threadInfoEvent.messageId, channelUrl)
        return targetMessage?.let { message ->
            Logger2.verbose("messageId: ${message.messageId}, eventMessageId: ${threadInfoEvent.messageId}")
            if (message.mergeThreadInfo(threadInfoEvent)) {
                dao.upsertMessage(channelUrl, message)
                message
            } else null
        }
    }

    /**
     * Handles a changelog result for one list order. It saves the result's token under a per-order
     * key. While the initial sync is not done, it loads the updated channels, adds newly added
     * ones to the synced URL set, removes deleted URLs, persists the set and refreshes that order.
     * A stats event is recorded at the end.
     */
    override fun onChangelogSynced(result: Any?) {
        val manager = primaryKey as ChannelSyncManager
        val order = payload as ChannelListOrder
        val result = result as ChannelChangeLogsResult
        Logger2.d(LogTag.CHANNEL_SYNC, "channel changelogs callback. result: $result")

        // A null token leaves the stored one in place. Orders other than alphabetical and latest
        // last message share the chronological key.
        result.token?.let {
            AppPreferences.put(
                SendbirdPreferences.getLocalCacheStore(),
                when (order) {
                    ChannelListOrder.CHANNEL_NAME_ALPHABETICAL -> "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_ALPHABETICAL"
                    ChannelListOrder.LATEST_LAST_MESSAGE -> "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_LASTMESSAGE"
                    else -> "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_CHRONOLOGICAL"
                },
                it
            )
        }

        // Checked both outside and inside manager's monitor: callbacks that arrive after sync
        // completes skip the block without locking, and concurrent callbacks update syncedUrls one
        // at a time.
        if (!ChannelSyncManager.isSyncDone()) {
            synchronized(manager) {
                val syncDone = ChannelSyncManager.isSyncDone()
                Logger2.d(
                    LogTag.CHANNEL_SYNC,
                    "syncDone: $syncDone, order : $order, updated: ${result.updatedChannelUrls.size}, deleted: ${result.deletedChannelUrls.size}"
                )
                if ((result.updatedChannelUrls.isNotEmpty() || result.deletedChannelUrls.isNotEmpty()) && !syncDone) {
                    // URLs that loadChannel cannot resolve to a GroupChannel are dropped.
                    val updated: List<GroupChannel> = result.updatedChannelUrls.mapNotNull { url ->
                        manager.cacheManager.loadChannel(url) as? GroupChannel
                    }

                    val sortData = manager.sortDataFor(order)
                    // Channels are keyed by the ChangeType obtained for each ChannelSortState.
                    // firstSync is true while nothing is stored under the order's sync key.
                    val groupedUpdated: Map<ChangeType, List<GroupChannel>> = updated.groupBy {
                        android.support.v4.media.session.a_2.e(
                            ChannelSortState(
                                order = order,
                                channel = it,
                                sortData = sortData,
                                isDuringSync = !ChannelSyncManager.isSyncDone(),
                                firstSync = AppPreferences.get(
                                    SendbirdPreferences.getLocalCacheStore(),
                                    SyncKeys.keyFor(order)
                                ).isNullOrEmpty(),
                                updateSortingValue = { channelUrl, order, items, timestamp ->
                                    manager.updateSortingValue(
                                        channelUrl = channelUrl,
                                        order = order,
                                        sortingValues = items,
                                        timestamp = timestamp
                                    )
                                }
                            )
                        )
                    }

                    // Only ADD channels enter the synced set, and deleted URLs leave it; other
                    // change types leave it as is. Example: stored {a, b}, added [c] and deleted
                    // [a] give {b, c}, with insertion order kept.
                    val addedChannels = groupedUpdated[ChangeType.ADD] ?: emptyList()
                    val syncedUrls = manager.syncedUrls[order]?.toMutableSet() ?: LinkedHashSet()
                    syncedUrls.addAll(addedChannels.map { it.url })
                    syncedUrls.removeAll(result.deletedChannelUrls.toSet())

                    manager.syncedUrls[order] = syncedUrls
                    AppPreferences.put(
                        SendbirdPreferences.getLocalCacheStore(),
                        when (order) {
                            ChannelListOrder.CHANNEL_NAME_ALPHABETICAL -> "KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL"
                            ChannelListOrder.LATEST_LAST_MESSAGE -> "KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE"
                            else -> "KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL"
                        },
                        syncedUrls.toOrderedList().joinToString(separator = ",")
                    )

                    // Refresh runs under the per-order lock at index order.numValue, serializing
                    // it with any other holder of that lock.
                    synchronized(manager.locks[order.numValue]) {
                        manager.refresh(order = order)
                    }
                }
            }
        }

        // Stats are recorded whether or not the sync block ran. A total of zero updated plus
        // deleted channels counts as a cache hit and anything else as a miss: 3 updated and 1
        // deleted record a miss with counts 3 and 1, the second as a string.
        val updatedCount = result.updatedChannelUrls.size
        val deleted = result.deletedChannelUrls

        Logger2.debug("appendChannelChangelogSyncLocalCacheEventStat(updated: $updatedCount, deleted: ${deleted.size})")
        val context = manager.connection
        // No stat is recorded without a current user that has a user id.
        val user = context.currentUser ?: return
        val userId = user.userId ?: return

        val totalCount = updatedCount + deleted.size
        val cacheResult = if (totalCount == 0) CacheResult.CACHE_HIT else CacheResult.CACHE_MISS

        manager.statsSink.record(
            StatEvent(
                requestId = "",
                timestampMs = 0L,
                loadType = LoadType.CHANNEL_CHANGE_LOG_SYNC,
                cacheResult = cacheResult,
                channelsCount1 = updatedCount,
                channelsCount2 = deleted.size.toString(),
                cacheEnabled = context.isCacheEnabled,
                userId = userId
            )
        )
    }

    /**
     * Starts a StartupRunnable for the channel on the external worker when the config is enabled
     * and a push provider is registered; a null config counts as disabled. Returns early while
     * ReflectionGuard reports StartupGate as crashing. Any throwable is passed to
     * ReflectionGuard.handleError instead of propagating.
     */
    internal fun runSync() {
        val channelUrl = primaryKey as String
        val config = payload as SyncConfig?
        if (ReflectionGuard.isCrashing(StartupGate::class.java)) return
        try {
            val isEnabled = config?.enabled ?: false
            val hasPush = PushRegistry.hasPushProvider()
            val shouldSync = isEnabled && hasPush

            if (shouldSync) {
                val gate = StartupGate
                if (!ReflectionGuard.isCrashing(gate)) {
                    try {
                        // Starts the runnable only once.
                        if (!StartupGate.isStartupComplete) {
                            // The flag is set before execute, so it stays set even if execute
                            // throws.
                            StartupGate.isStartupComplete = true
                            ExecutorHolder.getExternalWorker().execute(StartupRunnable(channelUrl, 1))
                        }
                    } catch (e: Throwable) {
                        ReflectionGuard.handleError(e, gate)
                    }
                }
            }
        } catch (e: Throwable) {
            ReflectionGuard.handleError(e, StartupGate::class.java)
        }
    }
}
