/*
 * Runs one of fourteen background steps picked by caseIndex, casting the three stored arguments
 * inside call() to whatever types that step needs. The steps cover API request dispatch and
 * sending, removing a finished future, collecting work tags, socket disconnect, batched stats
 * sending, Firestore transaction calls, database queries, app config sync with local cache
 * loading, upserting a pending message, and draining a channel's sync queue. Callers must put each
 * argument in the slot the chosen case reads, because a wrong type fails with ClassCastException
 * at the cast, not earlier.
 */
package app.tasks

import androidx.room.I_2
import androidx.work.impl.WorkDatabase
import api.request.AckHandler
import api.handler.RequestDispatcher
import api.request.ApiRequest
import app.apilog.ApiLogger
import app.cache2.ChannelUrlsQuery
import app.cache2.DbQuery
import app.cache2.ResetOffsetQuery
import app.callback.RequestCallback
import app.channel.sync.ChannelSyncRequest
import app.channel.sync.SyncType
import app.chat.ChatMain
import app.chat.connection.ConnectionManager
import app.completion.SyncFinisher
import app.config.AppConfig
import app.datasource.BaseDataSource
import app.dbutil.DbUtils
import app.functions.TagQueryFunction
import app.json.JsonElements
import app.jsonmap.JsonConverters
import app.loader.LocalMessagesQuery
import app.log.Logger2
import app.message.BaseMessage2
import app.message3.ChunkOperation
import app.message3.MessageChunk
import app.message3.MessageSender
import app.message3.MessageSyncRunner
import app.actions.OffsetAction
import app.connection.state.SessionState
import app.net.socket.DisconnectReason
import app.net.socket.SocketClient
import app.options.SyncOptions
import app.prefs.AppPreferences
import app.sequence.SequenceBuilder
import app.statistics.StatsSender
import app.stats.StatConfig
import app.storage.LocalStore
import app.syncactions.SyncAction
import app.task.ConfigTimestamp
import app.task.ErrorResponse
import app.task.Response
import app.task.SuccessResponse
import app.task.SyncRunnable
import app.task.TaskExecutor
import app.ui2.ChannelHelpers
import app.widget2.MainThreadPoster
import app.work.WorkSpecRequest
import channel.BaseChannel
import channel.handler.ChannelEventHandler
import channel.handler.NextConfigFunction
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Transaction
import com.google.firebase.firestore.TransactionOptions
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.util.Function
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.Serializable
import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.y_2

/**
 * All four fields are fixed at construction; caseIndex picks the branch in call(), and any value
 * outside 0 to 12, negative ones included, falls through to the sync-queue branch.
 */
@Suppress("UNCHECKED_CAST")
class BackgroundJob(
    @JvmField val firstArg: Any?,
    @JvmField val secondArg: Any?,
    @JvmField val thirdArg: Any?,
    @JvmField val caseIndex: Int,
) : Callable<Any?> {
    // Takes the string argument last and stores it as the second argument.
    constructor(firstArg: Any?, thirdArg: Any?, secondArg: String, caseIndex: Int) : this(firstArg, secondArg, thirdArg, caseIndex)

    // Syncs app configs when needed, then loads the local caches once the handler is initialized.
    private fun updateAppConfigs(): Any {
        val handler = firstArg as ChannelEventHandler
        val connectId = secondArg as String
        // options may be null, and only a null value makes the method trim the cache, sync
        // channels and resume the message manager at the end.
        val options = thirdArg as SyncOptions?
        val appInfo = handler.state.appInfo as AppInfo?
        Logger2.debug("updateAppConfigs() configSyncNeeded=${appInfo?.configSyncNeeded}")
        val currentAppInfo = handler.state.appInfo as AppInfo?
        if (currentAppInfo != null && currentAppInfo.configSyncNeeded) {
            // With no saved timestamp, fetchConfig receives null instead of a ConfigTimestamp.
            val savedTimestamp = AppPreferences.getNumber(LocalStore.shared, "KEY_CURRENT_APP_CONFIG_TS")
            val timestamp = if (savedTimestamp != null) ConfigTimestamp(savedTimestamp.toLong()) else null
            val firstConfig = handler.fetchConfig(timestamp)
            // The iterator starts from firstConfig and asks NextConfigFunction for each further
            // config, so the loop handles every config the chain yields, in order.
            val configIterator = SequenceBuilder.generate(NextConfigFunction(handler, 1), firstConfig).iterator()
            while (configIterator.hasNext()) {
                val config = configIterator.next() as AppConfig
                val values = config.values
                Logger2.debug("processConfigs() configs = [$values]")
                // When the config has no message_purge_offset entry, or it is not a JSON object,
                // offset handling is skipped but the config's timestamp is still saved below.
                val purgeOffset = (values as Map<*, *>)["message_purge_offset"] as JsonElement?
                if (purgeOffset != null) {
                    val offsetObject = JsonElements.asObjectOrNull(purgeOffset)
                    if (offsetObject != null) {
                        val cacheManager = handler.cacheManager()
                        val offsetMap = JsonConverters.toLinkedMap(offsetObject)
                        // Holding the cacheManager monitor keeps the in-memory channel updates and
                        // the database offset queries together as one step for any other code that
                        // locks the same object.
                        synchronized(cacheManager) {
                            Logger2.debug("updateMessageOffset() messagePurgeOffsetMap: $offsetMap")
                            for (channel in cacheManager.channelDataSource.cachedChannels() as List<BaseChannel>) {
                                // Each cached channel gets the offset map applied under that
                                // channel's own lock.
                                ChannelHelpers.runLocked(channel, OffsetAction(offsetMap, 28))
                            }
                            // Database-side resets run only once the cache manager is initialized;
                            // before that, only channels already in memory get the new offsets.
                            if ((cacheManager.state.initialized as AtomicBoolean).get()) {
                                val channelDataSource = cacheManager.channelDataSource
                                Logger2.debug(">> ChannelDataSource::resetLastMessage(), messagePurgeOffset: $offsetMap")
                                // The query's result is not used; null is only the fallback value.
                                channelDataSource.queryOrDefault(null, ResetOffsetQuery(offsetMap, 0))
                                val urlDataSource = cacheManager.channelDataSource
                                // Every key of the offset map becomes a custom type to look up, so
                                // a "global" key is queried as a type too.
                                val customTypes = offsetMap.keys.toList()
                                Logger2.debug(">> ChannelDataSource::loadChannelUrls(), customTypes: $customTypes")
                                // Each returned pair is a channel URL with its custom type, and an
                                // empty list is the fallback when the query yields nothing.
                                val channelUrls = urlDataSource.queryOrDefault(
                                    emptyList<Pair<String, String>>(),
                                    ChannelUrlsQuery(customTypes, 0)
                                ) as List<Pair<String, String>>
                                // Channels already held in memory are skipped.
                                val uncachedChannels = channelUrls.filter { (url, _) ->
                                    !(cacheManager.channelDataSource.cachedChannels() as List<BaseChannel>)
                                        .map { it.channelUrl() }
                                        .contains(url)
                                }
                                // A custom type without its own offset falls back to the global one.
                                val channelOffsets = uncachedChannels.mapNotNull { (url, customType) ->
                                    val offset = offsetMap[customType] ?: offsetMap["global"]
                                    // With offsetMap {"news": 50, "global": 100}, a "news" channel
                                    // gets 50 and a "chat" channel gets 100; without the "global"
                                    // key the "chat" channel is dropped.
                                    if (offset != null) Pair(url, offset) else null
                                }
                                // Only channels not in memory reach this call, since the cached
                                // ones were already updated by OffsetAction above.
                                cacheManager.applyMessageOffsets(channelOffsets)
                            }
                        }
                    }
                }
                // The timestamp is saved after each config inside the loop, so a later run passes
                // the latest processed config to fetchConfig.
                AppPreferences.putLong(LocalStore.shared, "KEY_CURRENT_APP_CONFIG_TS", config.timestamp)
            }
        }
        // Local data loading runs only for an initialized handler; otherwise the method ends after
        // the config sync.
        if ((handler.state.initialized as AtomicBoolean).get()) {
            // loadedFromDb is set only after the messages load, so the load is skipped on later
            // calls once one run has finished it.
            if (!handler.loadedFromDb.get()) {
                Logger2.debug("[$connectId] loading from db")
                val cacheManager = handler.cacheManager()
                val autoResendEnabled = handler.state.isAutoResendEnabled()
                val messageDataSource = cacheManager.messageDataSource
                Logger2.debug(">> MessageDataSource::loadAllLocalMessages() autoResendEnabled=$autoResendEnabled")
                // Local messages are loaded with the current auto-resend setting passed into the
                // query.
                messageDataSource.queryOrDefault(null, LocalMessagesQuery(autoResendEnabled, messageDataSource))
                val resendQueue = handler.messageManager().resendQueue
                if (resendQueue != null) {
                    // The pending messages come from the data source of the handler that owns the
                    // resend queue.
                    val pendingDataSource = (resendQueue.owner as ChannelEventHandler).cacheManager().messageDataSource
                    Logger2.debug(">> MessageDataSource::loadAllPendingMessages()")
                    // A disabled database contributes no pending messages, and the queue is left
                    // unchanged.
                    val pendingMessages = if (pendingDataSource.database.isDisabled()) {
                        emptyList<Any?>()
                    } else {
                        // The data source lock is held while the per-key pending lists are
                        // flattened into one list, and is released in finally even if the copy
                        // throws.
                        val lock = pendingDataSource.lock
                        lock.lock()
                        try {
                            (pendingDataSource.pendingMessages.values as Iterable<Iterable<Any?>>).flatten()
                        } finally {
                            lock.unlock()
                        }
                    }
                    (resendQueue.queue as LinkedBlockingQueue<Any?>).addAll(pendingMessages as Collection<Any?>)
                }
                // The flag is set before onLocalDataLoaded runs, so the handler already counts as
                // loaded during that callback.
                handler.loadedFromDb.set(true)
                handler.cacheManager().onLocalDataLoaded()
            }
            if (options == null) {
                handler.cacheManager().trimCache()
                handler.cacheManager().syncChannels()
                handler.messageManager().resume()
            }
        }
        // The value returned here becomes the result of call() for case 11.
        return Unit
    }

    override fun call(): Any? {
        return when (caseIndex) {
            0 -> {
                val callback = firstArg as RequestCallback
                val requestId = secondArg as String
                val requestBody = thirdArg as String
                val chatMain: ChatMain
                try {
                    // getChatMain(true) may throw; the error is then posted to the callback on the
                    // main thread and no task is scheduled.
                    chatMain = ChatMainInstance.getChatMain(true)
                } catch (exception: Exception) {
                    Logger2.debugThrowable(exception)
                    MainThreadPoster.post(RequestErrors.chatUnavailable, callback)
                    return Unit
                }
                // The start time is read with System.nanoTime just before scheduling and passed on
                // as a decimal string.
                val startTime = System.nanoTime().toString()
                I_2.I(
                    ChatMainInstance.executor,
                    BackgroundTask(callback, chatMain, requestId, requestBody, startTime, 0)
                )
                // The scheduled BackgroundTask reports through the callback, so this case itself
                // returns Unit.
                Unit
            }

            1 -> {
                // Runs the task, then drops its future from the executor's list.
                val callable = firstArg as Callable<*>
                val taskExecutor = secondArg as TaskExecutor
                val futureRef = thirdArg as y_2<Any?>
                // If the callable throws, the exception leaves call() before the future is removed
                // from the list.
                val result = callable.call()
                // The futures list is locked while the finished future is removed.
                synchronized(taskExecutor.futures) {
                    val futures = taskExecutor.futures
                    val future = futureRef.a
                        ?: throw UninitializedPropertyAccessException("lateinit property future has not been initialized")
                    // The callable's own result is still returned after the removal.
                    futures.remove(future as Future<*>)
                }
                result
            }

            2 -> {
                val workSpecRequest = firstArg as WorkSpecRequest
                val tags = thirdArg as ArrayList<Any?>
                val workSpecId = secondArg as String
                val database: WorkDatabase = workSpecRequest.workDatabase
                val tagDao = database.h()
                // Tags found for workSpecId are appended to the caller's list, so the caller reads
                // them through its own reference.
                tags.addAll(
                    DbUtils.performQuery(tagDao.database, true, false, TagQueryFunction(workSpecId, 19)) as List<Any?>
                )
                // The value of this last call is the result of case 2.
                database.g().d(workSpecId)
            }

            3 -> {
                val connectionManager = firstArg as ConnectionManager
                val apiRequest = thirdArg as ApiRequest
                // requestId may be null, in which case nothing is removed from the pending set on
                // error.
                val requestId = secondArg as String?
                when (val response: Response = connectionManager.send(apiRequest)) {
                    is SuccessResponse -> SuccessResponse((response.body as JsonObject).asJsonObject)
                    is ErrorResponse -> {
                        // On an error response, a non-null request id is removed from the pending
                        // ids and logged, and the error is returned unchanged.
                        if (requestId != null) {
                            connectionManager.pendingRequestIds.remove(requestId)
                            ApiLogger.debug("remove requestId: %s", requestId)
                        }
                        response
                    }
                }
            }

            4 -> {
                val connectionManager = firstArg as ConnectionManager
                val apiRequest = secondArg as ApiRequest
                val ackHandler = thirdArg as AckHandler
                // This case uses the same send path as case 3 but hands the response to ackHandler
                // and touches no pending ids.
                when (val response: Response = connectionManager.send(apiRequest)) {
                    is SuccessResponse -> ackHandler.onResult(SuccessResponse((response.body as JsonObject).asJsonObject))
                    is ErrorResponse -> ackHandler.onResult(response)
                }
                Unit
            }

            5 -> {
                val dispatcher = firstArg as RequestDispatcher
                val apiRequest = thirdArg as ApiRequest
                // The dispatch result, not Unit, is returned from this case.
                val requestId = secondArg as String?
                dispatcher.delegate.dispatch(apiRequest, requestId)
            }

            6 -> {
                val socketClient = firstArg as SocketClient
                val reason = secondArg as DisconnectReason
                val handler = thirdArg as Function0<*>
                (socketClient.sessionState.get() as SessionState).disconnect(socketClient, reason, handler)
                Unit
            }

            7 -> {
                val sender = firstArg as StatsSender
                val pendingStats = secondArg as Set<*>
                val statConfig = thirdArg as StatConfig
                val statType = sender.type
                val collector = sender.collector
                val isSending = sender.sending
                try {
                    // The new stats are appended to the collector before any batch is read.
                    collector.append(pendingStats)
                    val minStatCount = statConfig.minStatCount
                    // Keeps sending batches while they succeed and continuous sending is on.
                    while (true) {
                        // Each pass takes at most maxStatCount stats from the collector.
                        val stats: List<*> = collector.getStats(statConfig.maxStatCount)
                        ApiLogger.debug("sendStats($statType) in worker. stats: ${stats.size}")
                        // With minStatCount 10 and 7 stats available, nothing is sent and the loop
                        // ends until more stats arrive.
                        if (stats.isNotEmpty() && stats.size >= minStatCount) {
                            val response = sender.sendFunction(stats) as Response
                            val succeeded = response is SuccessResponse
                            val errorResponse = response as? ErrorResponse
                            // onSent runs after both outcomes, with a null error after a success.
                            collector.onSent(stats, errorResponse?.error)
                            if (succeeded && sender.continuousSend) {
                                continue
                            }
                            break
                        }
                        ApiLogger.debug("sendStats($statType) in worker. no more sendable stats.")
                        break
                    }
                } catch (exception: Throwable) {
                    // Any failure during sending is logged and not rethrown.
                    ApiLogger.log(ApiLogger.defaultLevel, exception)
                } finally {
                    // The sending flag is cleared on every exit, including after an exception.
                    isSending.set(false)
                }
                Unit
            }

            // The arguments are cast to the Firestore types and passed straight to this static
            // call, whose return value is the job's result.
            8 -> FirebaseFirestore.e(
                firstArg as FirebaseFirestore,
                secondArg as Transaction.Function<Any?>,
                thirdArg as com.google.firebase.firestore.core.Transaction
            )

            // As in case 8, the casted arguments go unchanged to a static call, whose result is
            // returned.
            9 -> FirestoreClient.b(
                firstArg as FirestoreClient,
                secondArg as TransactionOptions,
                thirdArg as Function<Any?, Any?>
            )

            10 -> {
                val dataSource = firstArg as BaseDataSource
                val dbQuery = secondArg as DbQuery
                val defaultValue = thirdArg as Serializable?
                dataSource.execute(dbQuery, defaultValue)
            }

            11 -> updateAppConfigs()

            12 -> {
                val messageSender = firstArg as MessageSender
                val channel = secondArg as BaseChannel
                val pendingMessage = thirdArg as BaseMessage2
                // The single pending message is upserted into the channel's cache through the
                // sender's channel handler.
                messageSender.channelHandler.cacheManager().upsertMessages(channel, listOf(pendingMessage))
            }

            else -> {
                // Drains the queued sync requests one at a time.
                val runner = firstArg as MessageSyncRunner
                // currentParams and errorRef are references the caller also holds, so it can see
                // the request being handled and any failure.
                val currentParams = secondArg as y_2<Any?>
                val errorRef = thirdArg as y_2<Any?>
                val executor = runner.executor
                while (true) {
                    // When the queue is empty, poll yields null and the job returns Unit, ending
                    // the drain.
                    val syncParams = runner.syncQueue.poll() as ChannelSyncRequest? ?: return Unit
                    Logger2.verbose("sync params: $syncParams")
                    // The current request is published before the channel is fetched, so it stays
                    // visible even if later steps throw.
                    currentParams.a = syncParams
                    val channel = ChannelEventHandler.getChannel(
                        runner.channelHandler,
                        runner.channelType,
                        runner.channelUrl,
                        true,
                        false,
                        48
                    )
                    Logger2.verbose("run for channel ${channel.channelUrl()}, ${System.identityHashCode(channel)}")
                    when (syncParams.type) {
                        SyncType.CONSTRUCTOR -> {
                            Logger2.verbose("MessageSyncRunner:startChangeLogsSync(${runner.channelUrl})")
                            // For CONSTRUCTOR, change-log sync is started on its own executor
                            // before the constructor chunk sync runs under the channel lock.
                            I_2.H(runner.changeLogExecutor, SyncRunnable(runner, 9))
                            val chunk = ChannelHelpers.runLocked(channel, ChunkOperation.constructorSync) as MessageChunk?
                            Logger2.verbose("backSyncFromConstructor. params: $syncParams, chunk: $chunk")
                        }

                        SyncType.FETCH -> {
                            val chunk = ChannelHelpers.runLocked(channel, ChunkOperation.fetchSync) as MessageChunk?
                            Logger2.verbose("backSyncFromFetch. params: $syncParams, chunk: $chunk")
                            if (syncParams is ChannelSyncRequest) {
                                Logger2.verbose("extending chunk from fetched list. chunk: ${syncParams.c}")
                                // The fetched chunk is extended by a SyncAction run under the
                                // channel lock.
                                ChannelHelpers.runLocked(channel, SyncAction(syncParams, runner, channel, 8))
                            }
                        }

                        SyncType.DISPOSE -> {
                            val chunk = ChannelHelpers.runLocked(channel, ChunkOperation.disposeSync) as MessageChunk?
                            Logger2.verbose("backSyncFromDispose. params: $syncParams, chunk: $chunk")
                        }
                    }
                    Logger2.verbose("runningMessageSync=null")
                    try {
                        // If submitting fails, the exception is stored in errorRef and rethrown,
                        // which stops draining the queue.
                        executor.submit(ChunkOperation(1, 8))
                    } catch (exception: Exception) {
                        errorRef.a = exception
                        throw exception
                    } finally {
                        // SyncFinisher is submitted after every request, whether the submission
                        // above succeeded or threw.
                        executor.submit(SyncFinisher(runner, syncParams, errorRef, 3))
                    }
                }
            }
        }
    }
}
