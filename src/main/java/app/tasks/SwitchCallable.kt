/*
 * Bundles many unrelated background jobs behind one Callable: the integer kind picks a branch, and
 * the two untyped arguments are cast to whatever that branch needs. The branches cover several
 * jobs. One migrates stored settings and clears data when the app id changes. Others register a
 * push token, run a task while releasing a latch, and settle a finished work item and its
 * dependents. The rest refresh session state, filter and append statistics, forward to Firebase
 * helpers, trim the message cache to a size limit, and look up failed message keys. Nothing is
 * stored in the callable besides its three constructor values, so the branches act on the objects
 * passed in and a few global helpers. Each instance can only perform the one job fixed when it was
 * built.
 */
package app.tasks

import app.billing.IdStatement

import app.workapi.WorkLogger
import app.workapi.WorkResultRetry
import app.workapi.WorkResultSuccess
import app.workapi.WorkState

import app.work.FailedOutcome
import app.work.FinishedOutcome
import app.work.ResetOutcome
import app.work.WorkOutcome
import app.work.WorkRunner
import app.work.WorkTags

import app.message.SendingStatus

import app.prefs.Prefs

import app.cache.CacheManager
import app.callback.ResultCallback
import app.channel.GroupChatChannel
import app.concurrent.ThreadFactories
import app.context.AppInfo
import app.context.ChatContext
import app.data.ClearCacheScope
import app.data.MessageCacheCleaner
import app.data.SourceType
import app.db.DatabaseRunner
import app.error.SessionError
import app.init.InitParams
import app.internal.InternalLog
import app.localcache.CacheClearOrder
import app.localcache.ChannelMessageCount
import app.logging.Logger
import app.messages.MessageManager
import app.model.PushTokenType
import app.pushapi.RegistrationStatus
import app.session.SessionManager
import app.connection.state.SessionState
import app.stats.Stat
import app.stats.StatCollector
import app.stats.StatState
import app.stats.StatTypes
import app.storage.PreferenceStore
import app.sync.ResultHolder
import app.util.PushTypes
import app.workdb.WorkOutputQuery

import androidx.room.I_2

import com.google.firebase.appcheck.debug.internal.DebugAppCheckProvider
import com.google.firebase.appcheck.debug.internal.ExchangeDebugTokenRequest
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.core.Query
import com.google.firebase.firestore.model.DocumentKey
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.b_2
import com.google.firebase.remoteconfig.internal.ConfigCacheClient
import com.google.firebase.remoteconfig.internal.ConfigContainer

import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

/**
 * kind selects the branch in call(), and p1 and p2 are cast with as, so a pair whose types do not
 * match that branch fails with a ClassCastException rather than being skipped.
 */
class SwitchCallable(val kind: Int, val p1: Any?, val p2: Any?) : Callable<Any?> {
    override fun call(): Any? {
        when (kind) {
            0 -> {
                val params = p1 as InitParams
                val cacheManager = p2 as CacheManager
                val context = params.context
                val primary = PreferenceStore.PRIMARY
                val legacy = PreferenceStore.LEGACY
                // carry the values over from the legacy store
                val legacyAppId = Prefs.getString(legacy, "KEY_CURRENT_APPID")
                if (legacyAppId != null) {
                    Prefs.putString(primary, "KEY_CURRENT_APPID", legacyAppId)
                }
                val legacySqlcipher = Prefs.getBoolean(legacy, "KEY_SQLCIPHER_ENABLED")
                if (legacySqlcipher != null) {
                    Prefs.putBoolean(primary, "KEY_SQLCIPHER_ENABLED", legacySqlcipher)
                }
                // Unlike the app id and the cipher flag, which overwrite the primary store
                // whenever the legacy store has them, the API host is copied only when the primary
                // store has none yet.
                val legacyApiHost = Prefs.getString(legacy, "KEY_CURRENT_API_HOST")
                if (legacyApiHost != null && Prefs.getString(primary, "KEY_CURRENT_API_HOST") == null) {
                    Prefs.putString(primary, "KEY_CURRENT_API_HOST", legacyApiHost)
                }
                // The primary value is read after the migration above, so a flag that exists only
                // in the legacy store still counts. A stored true triggers a database clear; a
                // stored false or a missing flag does nothing.
                val sqlcipherEnabled = Prefs.getBoolean(primary, "KEY_SQLCIPHER_ENABLED")
                if (sqlcipherEnabled != null && false != sqlcipherEnabled) {
                    Logger.info("SqlcipherConfig has changed. Use sqlcipher:" + sqlcipherEnabled
                            + " -> false. Clear cached data and re-initialize db.")
                    ChatInitializer.clearDatabase(context, cacheManager)
                }
                val savedAppId = Prefs.getString(primary, "KEY_CURRENT_APPID")
                Logger.info("savedAppId: " + savedAppId)
                // A missing or empty saved id is ignored, so a first run never clears anything.
                // Only a non-empty id that differs from params.appId does.
                if (savedAppId != null && savedAppId.length != 0 && savedAppId != params.appId) {
                    Logger.warn("-- The previous app id and current app id is not matched.")
                    Logger.debug("isDatabaseSetupFinished: " + ChatInitializer.isDatabaseSetupFinished)
                    // Before database setup has finished, the full clearDatabase path is used.
                    // Afterwards only the cache is cleared for database and memory, the legacy
                    // store is emptied, and both keys are removed. A later call then reads null
                    // for them and neither check above fires until they are written again.
                    if (!ChatInitializer.isDatabaseSetupFinished) {
                        ChatInitializer.clearDatabase(context, cacheManager)
                    } else {
                        cacheManager.clearCache(ClearCacheScope.DB_AND_MEMORY)
                        Prefs.clear(legacy)
                        Prefs.remove(primary, "KEY_CURRENT_APPID")
                        Prefs.remove(primary, "KEY_SQLCIPHER_ENABLED")
                    }
                }
                return Unit
            }
            1 -> {
                val userId = p1 as String
                val callback = p2 as ResultCallback
                val pushManager = (ChatInitializer.requireMain(true).core.chatContext as ChatContext).pushManager
                val type = PushTypes.toProvider(PushTokenType.GCM)
                // The handler wraps the caller's callback, and it is the only route by which a
                // result reaches that callback in this branch.
                val handler = RegisterResultHandler(callback, 0)
                val registrar = pushManager.registrarLazy.value
                val user = pushManager.owner.currentUser
                if (user == null) {
                    // nobody is connected yet
                    handler.invoke(RegistrationStatus.PENDING, null)
                } else {
                    // Each call builds its own single-thread executor and shuts it down right
                    // after handing it the PushTask. This passes the executor, the task, the
                    // registrar, the token type, the user id and the current user on every
                    // registration.
                    val service = ThreadFactories.newSingleThread("pm_rPT",
                            "newSingleThreadExecutor(\u2026actory(threadNamePrefix))")
                    I_2.H(service, PushTask(registrar, type, userId, handler, user, 2))
                    service.shutdown()
                }
                return Unit
            }
            2 -> {
                val holder = p1 as ResultHolder
                val task = p2 as TaskCallable
                // The latch may be null, in which case the result is only stored and no waiting
                // thread is signalled.
                val latch = holder.latch as CountDownLatch?
                try {
                    holder.result = task.call()
                } finally {
                    // Counting down in finally releases a waiting thread even when task.call()
                    // throws. In that case holder.result is left unassigned and the exception
                    // still propagates from this call.
                    latch?.countDown()
                }
                return null
            }
            3 -> {
                val outcome = p1 as WorkOutcome
                val runner = p2 as WorkRunner
                // Starts as true and is cleared on every path that settles the work item, so the
                // returned value says whether it was put back for another run.
                var rescheduled = true
                val description = runner.workDescription
                val workSpecId = runner.workSpecId
                val specStore = runner.workSpecStore
                val workSpec = runner.workSpec
                when (outcome) {
                    is FinishedOutcome -> {
                        val result = outcome.result
                        val state = specStore.getState(workSpecId)
                        val progressStore = runner.database.progressStore()
                        // This statement runs for every finished outcome before the state is read,
                        // whatever that state turns out to be.
                        DatabaseRunner.perform(progressStore.database, false, true, IdStatement(workSpecId, 8))
                        if (state != null) {
                            // The result is applied only while the item is still RUNNING. Any
                            // other unfinished state is rescheduled, and a finished state is left
                            // untouched.
                            if (state == WorkState.RUNNING) {
                                if (result is WorkResultSuccess) {
                                    WorkLogger.get().info(WorkTags.TAG, "Worker result SUCCESS for " + description)
                                    // When workSpec.c() is true, success and failure both go
                                    // through resetPeriodic instead of recording a final state,
                                    // and no dependents are released.
                                    if (workSpec.c()) {
                                        runner.resetPeriodic()
                                    } else {
                                        specStore.setState(WorkState.SUCCEEDED, workSpecId)
                                        val output = result.outputData
                                        DatabaseRunner.perform(specStore.database, false, true,
                                                WorkOutputQuery(1, output, workSpecId))
                                        val now = System.currentTimeMillis()
                                        val dependencyStore = runner.dependencyStore
                                        // release dependents whose prerequisites are all done
                                        for (dependentId in dependencyStore.getDependents(workSpecId)) {
                                            // A dependent is enqueued only if it is BLOCKED and
                                            // the database check on it returns true. All
                                            // dependents released in this pass share the same
                                            // timestamp, now.
                                            if (specStore.getState(dependentId) == WorkState.BLOCKED
                                                    && DatabaseRunner.perform(dependencyStore.database, true, false,
                                                            IdStatement(dependentId, 4)) as Boolean) {
                                                WorkLogger.get().info(WorkTags.TAG,
                                                        "Setting status to enqueued for " + dependentId)
                                                specStore.setState(WorkState.ENQUEUED, dependentId)
                                                specStore.setLastEnqueueTime(now, dependentId)
                                            }
                                        }
                                    }
                                    rescheduled = false
                                } else if (result is WorkResultRetry) {
                                    WorkLogger.get().info(WorkTags.TAG, "Worker result RETRY for " + description)
                                    // Retry is the one result that leaves rescheduled true, and it
                                    // passes -256 to reschedule.
                                    runner.reschedule(-256)
                                } else {
                                    WorkLogger.get().info(WorkTags.TAG, "Worker result FAILURE for " + description)
                                    if (workSpec.c()) {
                                        runner.resetPeriodic()
                                    } else {
                                        runner.setFailed(result)
                                    }
                                    rescheduled = false
                                }
                            } else if (!state.isFinished()) {
                                runner.reschedule(-512)
                            } else {
                                rescheduled = false
                            }
                        } else {
                            rescheduled = false
                        }
                    }
                    is FailedOutcome -> {
                        val result = outcome.result
                        WorkLogger.get().info(WorkTags.TAG, "Worker result FAILURE for " + description)
                        if (workSpec.c()) {
                            runner.resetPeriodic()
                        } else {
                            runner.setFailed(result)
                        }
                        rescheduled = false
                    }
                    is ResetOutcome -> {
                        val stopReason = outcome.stopReason
                        // When workSpec.y is true, the stop reason from the outcome is passed
                        // straight to reschedule. Otherwise the state is reset by hand below.
                        if (workSpec.y == true) {
                            WorkLogger.get().debug(WorkTags.TAG,
                                    "Worker " + workSpec.c + " was interrupted. Backing off.")
                            runner.reschedule(stopReason)
                        } else {
                            val state = specStore.getState(workSpecId)
                            // An unfinished item is moved back to ENQUEUED with its stop reason,
                            // and markScheduled gets -1L. rescheduled stays true. A missing or
                            // finished state changes nothing and returns false.
                            if (state != null && !state.isFinished()) {
                                WorkLogger.get().debug(WorkTags.TAG,
                                        "Status for " + workSpecId + " is " + state
                                        + "; not doing any work and rescheduling for later execution")
                                specStore.setState(WorkState.ENQUEUED, workSpecId)
                                specStore.setStopReason(stopReason, workSpecId)
                                specStore.markScheduled(-1L, workSpecId)
                            } else {
                                WorkLogger.get().debug(WorkTags.TAG,
                                        "Status for " + workSpecId + " is " + state + " ; not doing any work")
                                rescheduled = false
                            }
                        }
                    }
                }
                // For example, SUCCESS or FAILURE while RUNNING, FailedOutcome, and a finished or
                // missing state all give false. RETRY, an unfinished non-running state and an
                // unfinished ResetOutcome give true.
                return rescheduled
            }
            4 -> {
                val sessionManager = p1 as SessionManager
                val error = p2 as SessionError
                InternalLog.dev("csm onSessionRefreshError submitted")
                (sessionManager.currentState.get() as SessionState).onSessionRefreshError(sessionManager, error)
                return Unit
            }
            5 -> {
                val collector = p1 as StatCollector
                val appInfo = p2 as AppInfo
                val allowed = collector.allowedStatTypes
                // The shared allowed set is cleared first, so types from earlier attributes that
                // are no longer listed do not survive.
                allowed.clear()
                // Only attributes that are also keys of StatTypes.byAttribute count. For example,
                // attributes {a, b} against keys {b, c} keep just b, and its list of types is
                // flattened into the set.
                val statTypes = appInfo.statAttributes()
                        .intersect(StatTypes.byAttribute.keys)
                        .mapNotNull { StatTypes.byAttribute[it] }
                allowed.addAll(statTypes.flatten())
                for ((_, entry) in collector.collectors) {
                    // Every repository is handed the collector's set after it has been refilled.
                    entry.repository.updateAllowedTypes(allowed)
                }
                return Unit
            }
            6 -> {
                val stat = p1 as Stat
                val collector = p2 as StatCollector
                val statText = stat.toString()
                val stateText = collector.state.toString()
                val allowed = collector.allowedStatTypes
                InternalLog.debug("append(stat: " + statText + ") in worker. state: " + stateText
                        + ", allowedStatTypes: " + allowed)
                val accepted: Boolean
                // A stat is accepted only when its type is allowed, a collector entry exists for
                // its config type, the gate check passes and the repository reports the append.
                // Any failed step returns false.
                if (!allowed.contains(stat.statType())) {
                    accepted = false
                } else {
                    val entry = collector.collectors[stat.statType().statConfigType]
                    val appended: Boolean
                    if (entry != null) {
                        val repository = entry.repository
                        val state = collector.state
                        appended = if (!I_2.v(entry.gate)) {
                            false
                        } else {
                            repository.append(state, stat)
                        }
                        InternalLog.debug("append to repo: " + repository.javaClass.simpleName + ", appended: " + appended)
                        if (appended) {
                            // A flush is scheduled only after a successful append, using the
                            // config for the stat's type with false and a delay of 0L.
                            collector.scheduleFlush(collector.configFor(stat.statType().statConfigType), entry, false, 0L)
                        }
                    } else {
                        appended = false
                    }
                    accepted = appended
                }
                return accepted
            }
            7 -> {
                val collector = p1 as StatCollector
                val state = p2 as StatState
                for ((key, entry) in collector.collectors) {
                    val config = collector.configFor(key)
                    InternalLog.debug(">> StatCollectorContractImpl::onStatStatusChanged(" + entry.name + ") stats: " + state)
                    when (state) {
                        // DISABLED sets the gate to true, and no state here sets it back to false.
                        // Other states only reach the repository below.
                        StatState.DISABLED -> entry.gate.set(true)
                        else -> {}
                    }
                    // Every repository is told about the new state together with its own config,
                    // whatever the state is.
                    entry.repository.onStateChanged(state, config)
                }
                return Unit
            }
            8 -> {
                // Kinds 8 through 13 forward the pair to a static helper on the named Firebase
                // class and return its result unchanged.
                return DebugAppCheckProvider.b(p1 as DebugAppCheckProvider, p2 as ExchangeDebugTokenRequest)
            }
            9 -> {
                return UserMetadata.a(p1 as UserMetadata, p2 as List<*>)
            }
            10 -> {
                return FirestoreClient.g(p1 as FirestoreClient, p2 as Query)
            }
            11 -> {
                return FirestoreClient.v(p1 as FirestoreClient, p2 as DocumentKey)
            }
            12 -> {
                return FirebaseRemoteConfig.a(p1 as FirebaseRemoteConfig, p2 as FirebaseRemoteConfigSettings)
            }
            13 -> {
                return ConfigCacheClient.b(p1 as ConfigCacheClient, p2 as ConfigContainer)
            }
            14 -> {
                val cleaner = p1 as MessageCacheCleaner
                // The size lives in a LongRef, so the caller sees the final estimate after the
                // loop has updated it.
                val dbSize = p2 as Ref.LongRef
                val messageStore = cleaner.messageStore
                var comparator = cleaner.defaultComparator
                val cleaning = cleaner.cleaning
                val sdkContext = cleaner.sdkContext
                cleaner.dbHelper.checkOpen()
                val channelStore = cleaner.channelStore
                Logger.debug(">> ChannelDataSource::loadAllChannelsWithoutMemCache()")
                val channels: List<*> = channelStore.query(emptyList(), b_2(26))
                val groupChannels = channels.filterIsInstance<GroupChatChannel>()
                val params = sdkContext.initParams
                val context = params.context
                val cacheConfig = params.localCacheConfig
                Logger.dev("emptying the db. currentSize: " + dbSize.element + ", maxSize set: " + cacheConfig.maxSizeMb
                        + "MB, order: " + cacheConfig.clearOrder)
                try {
                    // The default comparator stays in force unless the order is CUSTOM and a
                    // custom comparator is actually set.
                    when (cacheConfig.clearOrder) {
                        // keeps the default comparator
                        CacheClearOrder.MESSAGE_COLLECTION_ACCESSED_AT -> {}
                        CacheClearOrder.CUSTOM -> {
                            val custom = cacheConfig.customComparator
                            if (custom != null) {
                                comparator = custom
                            }
                        }
                    }
                    val counts = groupChannels.map {
                        ChannelMessageCount(it, messageStore.countMessages(it.url, SendingStatus.SUCCEEDED))
                    }
                    // Channels with no succeeded messages are dropped because deleting them would
                    // free nothing. The rest are ordered so the first entry is deleted first.
                    val nonEmpty = counts.filter { it.messageCount > 0 }
                    val sorted = nonEmpty.sortedWith(comparator).toMutableList()
                    Logger.dev("total channels: " + groupChannels.size + ", channels sorted to deletion: " + sorted.size)
                    // This early return still runs the finally block, so the cleaning flag is
                    // reset even when nothing is deleted.
                    if (sorted.isEmpty()) {
                        return Unit
                    }
                    val deleted = ArrayList<ChannelMessageCount>()
                    // delete channel by channel until the db fits the limit
                    while (dbSize.element > cleaner.maxDbSize && !sorted.isEmpty()) {
                        val target = sorted.removeFirstOrNull()
                        if (target != null) {
                            val channel = target.channel
                            Logger.dev("deleting messages in channel: " + channel.channelUrl() + ". messageCount: " + target.messageCount)
                            deleted.add(target)
                            val deletedSize = cleaner.deleteMessages(listOf(channel.channelUrl()), SendingStatus.SUCCEEDED)
                            var length: Long
                            // When this query returns true, the real database file length is read.
                            // Otherwise the size is estimated by subtraction.
                            if (messageStore.query(false, false, b_2(27))) {
                                length = context.getDatabasePath("sendbird_master.db").length()
                            } else {
                                // For example, a size of 120,000,000 with 15,000,000 deleted gives
                                // 105,000,000. If the limit is 100,000,000, the loop continues
                                // with the next channel. A negative estimate is clamped to zero.
                                length = dbSize.element - deletedSize
                                Logger.dev("deletedSize: " + deletedSize + ", estimatedReducedSize: " + length)
                                if (length < 0L) {
                                    length = 0L
                                }
                            }
                            dbSize.element = length
                            Logger.dev("dbSize after deleting channel " + channel.channelUrl() + ": " + dbSize.element)
                        }
                    }
                    Logger.dev("dbSize after all deletion: " + context.getDatabasePath("sendbird_master.db").length()
                            + "B, deleted channels(" + deleted.size + "): " + deleted)
                } finally {
                    // Runs whether the loop finishes, returns early or throws, so the cleaning
                    // flag is cleared and onCleanupFinished is always called.
                    cleaning.set(false)
                    cleaner.onCleanupFinished()
                }
                return Unit
            }
            else -> {
                // Any kind outside 0 to 14 lands here and looks up, from the DB source only, the
                // keys of failed messages in the given channel URLs.
                val messageManager = p1 as MessageManager
                val channelUrls = p2 as ArrayList<*>
                return messageManager.dataSource().getKeysOfIncompleteAndRetryableButFailedMessages(channelUrls, SourceType.DB)
            }
        }
    }
}
