/*
 * Abstract data source that gates database jobs behind a cache check, tracks subscribers and
 * matches child source ids against a tree of ChildSourceInfo nodes. The constructor chooses the
 * single payload, and each helper casts it to the type it needs, so a subclass must use the
 * constructor that matches the helpers it calls. Database work enters through addDbJob,
 * addDbJobForced or runManualMigration and ends in runDbJob, which runs a DbQuery against
 * getDatabase and otherwise returns a fallback that the caller supplies. Failures go to onDbError,
 * which turns caching off once, and while it stays off addDbJob returns only fallbacks.
 */
package app.datasource

import android.database.sqlite.SQLiteFullException
import android.os.Bundle
import android.util.Log
import app.tasks.BackgroundJob
import app.tasks.ChatInitializer
import com.google.crypto.tink.shaded.protobuf.C_2
import com.google.crypto.tink.shaded.protobuf.a_2
import com.google.crypto.tink.shaded.protobuf.h_2
import config.InitParams
import connection.ConnectionContext
import dao.DaoContext
import app.cache2.DbManager
import app.cache2.DbQuery
import executors.ExecutorFactory
import functions.UnaryFunction
import app.log.LogLevel
import app.log.Logger2
import migrations.ManualMigration
import motion.TransitionRequest
import app.sendbird.cache.SendbirdPreferences
import requests.ChannelQuery
import requests.ChannelRequest
import runtime.Markers
import runtime.StateFactory
import sourceinfo.ChildSourceId
import sourceinfo.ChildSourceInfo
import storage.AppPreferences
import app.trace.ComposeStackTraceFrame
import java.io.Serializable
import java.security.GeneralSecurityException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseDataSource {

    // Holds a set, executor, list, state or bundle depending on the constructor used.
    @JvmField
    val payload: Any

    constructor(type: String, data: Bundle) {
        this.payload = data
    }

    constructor(type: Class<*>) {
        this.payload = type
    }

    abstract fun lock(): Any?

    abstract fun onEvent(request: ChannelRequest): UnaryFunction

    abstract fun onRequest(request: TransitionRequest)

    abstract fun onStart()

    abstract fun onStop()

    abstract fun onSubscribeRequest(request: ChannelRequest)

    abstract fun onUnsubscribeRequest(query: ChannelQuery)

    abstract fun resolveChildInfo(id: ChildSourceId): ChildSourceInfo

    abstract fun snapshot(): Any?

    constructor(i: Int) {
        // setSubscribed needs the identity set from the default branch, addDbJobForced needs the
        // executor from code 4, and addResult needs the list from code 5; any other pairing fails
        // its cast with ClassCastException.
        this.payload = when (i) {
            2 -> Any()
            4 -> ExecutorFactory.newNamedExecutor("bds-db", "newSingleThreadExecutor(\u2026actory(threadNamePrefix))")
            5 -> ArrayList<Any?>()
            6 -> StateFactory.mutableStateOf(false)
            else -> Collections.newSetFromMap(IdentityHashMap<Any?, Boolean>())
        }
    }

    /**
     * Subscribers are kept by reference and the size is read before the change. Adding into an
     * empty set calls onAttached, and removing the only member calls onDetached. Example: at size
     * 0, adding A calls onAttached; at size 1, removing an absent B does nothing because remove
     * returns false; at size 1, removing A calls onDetached.
     */
    open fun setSubscribed(obj: Any?, z: Boolean) {
        @Suppress("UNCHECKED_CAST")
        val set = this.payload as MutableSet<Any?>
        val size = set.size
        if (z) {
            set.add(obj)
            if (size == 0) {
                onAttached()
                return
            }
        } else if (set.remove(obj) && size == 1) {
            onDetached()
        }
    }

    abstract fun onAttached()

    abstract fun onDetached()

    abstract fun onReset()

    open fun getDefaultMap(): Map<*, *> = Collections.EMPTY_MAP

    abstract fun getCacheState(): ConnectionContext

    abstract fun getDbState(): DbManager

    abstract fun getPendingMigrations(): Set<*>

    abstract fun getDatabase(): DaoContext?

    abstract fun onDataReceived(obj: Any?)

    @Throws(GeneralSecurityException::class)
    abstract fun onKeysetRead(key: a_2)

    abstract fun indexOfChild(id: ChildSourceId): Int

    @Throws(C_2::class)
    abstract fun parseKeyset(bytes: h_2): a_2

    abstract fun transformKeyset(key: a_2): a_2

    /**
     * An id is resolved through resolveChildInfo, an info is returned unchanged, and anything
     * else, null included, throws IllegalStateException.
     */
    open fun toChildInfo(obj: Any?): ChildSourceInfo {
        if (obj is ChildSourceId) {
            return resolveChildInfo(obj)
        }
        if (obj !is ChildSourceInfo) {
            throw IllegalStateException(("Unexpected child source info " + obj).toString())
        }
        return obj
    }

    /**
     * The query runs only when caching is on, the cache state is not invalid and the database is
     * open; otherwise the fallback comes back untouched. useCaching is cast to AtomicBoolean on
     * each read.
     */
    open fun addDbJob(serializable: Serializable, query: DbQuery): Any? {
        Logger2.debugFormat(
            "BaseDataSource::addDbJob(). useCaching: " + (getCacheState().useCaching as AtomicBoolean).get() +
                ", currentUser: " + getCacheState().currentUser() + ", db opened: " + getDbState().isOpen
        )
        return if ((getCacheState().useCaching as AtomicBoolean).get() && !getCacheState().isInvalid() && getDbState().isOpen) {
            runDbJob(query, serializable)
        } else {
            serializable
        }
    }

    open fun addDbJobForced(serializable: Serializable, runOnWorker: Boolean, query: DbQuery): Any? {
        Logger2.debugFormat("BaseDataSource::addDbJobForced(). db opened: " + getDbState().isOpen)
        if (!getDbState().isOpen) {
            return serializable
        }
        // The job goes to the payload executor and the caller blocks on get(). A null future or
        // null result throws, and the catch logs that and any other failure, so the query then
        // goes through runDbJob on the calling thread.
        if (runOnWorker) {
            try {
                val future: Future<*>? = androidx.room.I_2.H(this.payload as ExecutorService, BackgroundJob(this, query, serializable, 10))
                if (future != null) {
                    val result = future.get()
                    if (result != null) {
                        return result
                    }
                }
                throw RejectedExecutionException("dbWorker is not enabled!!")
            } catch (e: Throwable) {
                Logger2.debugThrowable(e)
            }
        }
        return runDbJob(query, serializable)
    }

    open fun addIfMatched(i: Int, obj: Any?, childSourceInfo: ChildSourceInfo, obj2: Any?) {
        if (obj != Markers.EMPTY) {
            return
        }
        addResult(i, childSourceInfo, null)
    }

    /**
     * On a hit, one result is appended per level from the matching leaf up to this node, so the
     * list ends up innermost first.
     */
    open fun matchChild(i: Int, childSourceInfo: ChildSourceInfo, obj: Any?): Boolean {
        val children = childSourceInfo.children()
        var matched = false
        if (children == null) {
            // A leaf that is not a range matches any obj and records its own index.
            if (!childSourceInfo.isRange()) {
                addResult(childSourceInfo.index(), childSourceInfo, null)
                return true
            }
            val rangeStart = childSourceInfo.rangeStart()
            val rangeEnd = childSourceInfo.rangeEnd()
            // A range leaf matches an Int in [rangeStart, rangeEnd), or one equal to rangeStart
            // when the range is empty. Example: range 3..5 matches 3 and 4 but not 5, and range
            // 5..5 matches 5. A non-Int obj falls through to return false.
            if (obj is Int) {
                val number = obj as Number
                val intValue = number.toInt()
                if (rangeStart <= intValue && intValue < rangeEnd || rangeStart == rangeEnd && obj != null && rangeStart == number.toInt()) {
                    matched = true
                }
                if (matched) {
                    addResult(childSourceInfo.index(), childSourceInfo, null)
                }
                return matched
            }
        } else {
            val size = children.size
            for (index in 0 until size) {
                val child = children[index]
                // An id child matches obj by equals, and an info child is searched recursively.
                // The first matching child in list order wins.
                if (child is ChildSourceId) {
                    if (child == obj) {
                        addResult(childSourceInfo.index(), childSourceInfo, child)
                        return true
                    }
                } else {
                    if (child !is ChildSourceInfo) {
                        throw IllegalStateException(("Unexpected child source info " + child).toString())
                    }
                    if (matchChild(i, child, obj)) {
                        addResult(childSourceInfo.index(), childSourceInfo, child)
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Only the index goes into the frame, which is appended to the list payload.
     */
    open fun addResult(i: Int, childSourceInfo: ChildSourceInfo, obj: Any?) {
        val frame = ComposeStackTraceFrame(i, null, null)
        @Suppress("UNCHECKED_CAST")
        (this.payload as ArrayList<Any?>).add(frame)
    }

    /**
     * Pending migrations run through addDbJob with false as the fallback. One preference key gates
     * all of them: once any run returns true the key is set, and the remaining and later
     * migrations are skipped. A false result, from caching being off, a closed database or a
     * failed query, leaves the key unset so the next call retries. Exceptions are logged at WARN
     * and the loop goes on.
     */
    open fun runManualMigration() {
        Logger2.debugFormat(">> ChannelDataSourceImpl::runManualMigration(" + (getCacheState().useCaching as AtomicBoolean).get() + ")")
        if ((getCacheState().useCaching as AtomicBoolean).get()) {
            @Suppress("UNCHECKED_CAST")
            for (migration in getPendingMigrations() as Set<ManualMigration>) {
                val prefs = SendbirdPreferences.DEFAULT
                if (AppPreferences.get(prefs, "KEY_MIGRATION_MESSAGE_COLUMN_FILL_COMPLETED") == true) {
                    continue
                }
                try {
                    if (addDbJob(java.lang.Boolean.FALSE, com.google.firebase.remoteconfig.b_2(migration)) as Boolean) {
                        AppPreferences.putBoolean(prefs, "KEY_MIGRATION_MESSAGE_COLUMN_FILL_COMPLETED", true)
                    }
                } catch (e: Exception) {
                    val message = "Failed to run manual migration: $migration"
                    val tag = Logger2.defaultTag.tag()
                    Logger2.log(tag, LogLevel.WARN, message + "\n" + Logger2.stackTraceOf(e))
                }
            }
        }
    }

    /**
     * Synchronization plus compareAndSet means only the first caller that finds caching on
     * switches it off and may clear the data; later calls only log the stack trace.
     */
    @Synchronized
    open fun onDbError(clearData: Boolean, e: Throwable) {
        Logger2.warnCacheFallback(Log.getStackTraceString(e))
        if ((getCacheState().useCaching as AtomicBoolean).compareAndSet(true, false)) {
            Logger2.debugFormat("clearCachedData: $clearData")
            if (clearData) {
                val error = ChatInitializer.clearCachedData((getCacheState().initParams as InitParams).context, null)
                Logger2.debug("++ clearing cached data finished.")
                Logger2.debugFormat("++ clearing cached data error: " + Log.getStackTraceString(error))
            }
        }
    }

    /**
     * The result is returned only when the database is open, getDatabase is non-null and the query
     * yields non-null; every other path returns fallback. A full disk turns caching off but keeps
     * the stored data, and any other Throwable also clears the cached data.
     */
    open fun runDbJob(query: DbQuery, fallback: Any?): Any? {
        try {
            Logger2.debugFormat("BaseDataSource::run(). db opened: " + getDbState().isOpen)
            if (getDbState().isOpen) {
                val database = getDatabase()
                if (database != null) {
                    val result = query.query(database)
                    if (result != null) {
                        return result
                    }
                }
            }
        } catch (e: SQLiteFullException) {
            onDbError(false, e)
        } catch (e: Throwable) {
            onDbError(true, e)
        }
        return fallback
    }
}
