/*
 * Presents one object under many unrelated interfaces by casting delegate to whatever type the
 * called method needs. A method only works when the instance was built with a matching delegate,
 * and a mismatch throws at the cast. The secondary constructors fix the pairing of delegate and
 * kind, and toString switches on kind. The stat-repository methods all reach one preferences store
 * through statStore(), and several lock on it. The image-loader methods read a LoaderImpl's keyers
 * and tiered memory cache, and each socket callback enters the client lock before resolving socket
 * ids.
 */
package app.transport

import prefs.PreferenceInitializer

import observe.ValueCollector

import weakcache.WeakCache

import flow.FlowUtils
import flow.ValueFlow

import app.message.ThreadInfoEvent

import metadata.MetadataSet

import node.NodeOrder
import node.NodeSet

import rpc.ChannelState
import rpc.PoolHandle
import rpc.ResourcePool
import rpc.SharedResource
import rpc.SharedResources

import http.HttpResponse
import http.RealSocket

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Region
import android.graphics.drawable.BitmapDrawable
import android.util.Log

import androidx.compose.ui.node.LayoutNode
import androidx.profileinstaller.ProfileInstallReceiver

import com.google.android.gms.internal.play_billing.zzbw
import com.google.android.gms.internal.play_billing.zzjd
import com.google.crypto.tink.shaded.protobuf.T_2

import runtime.ProductBuilder
import runtime.RuntimeHandle
import runtime.States

import assertions.Assertions
import billing.BillingListener
import billing.BillingManager
import billing.BillingTask
import billingapi.BillingResponse
import billingapi.PlayClient
import billingapi.ProductQuery
import billingapi.PurchaseQueryTask
import bitmaps.BitmapUtils
import cache.CacheKey
import cache.CacheValue
import cache.StrongCache
import cache.TieredCache
import cache.WeakEntry
import check.Checks
import clock.ClockSource
import connection.ConnectionFinder
import connection.ConnectionPlanner
import connection.PooledConnection
import creation.CreationContextFactory
import disk.CacheEntry
import disk.DiskCache
import disk.SnapshotHandle
import edit.CacheEditor
import encoding.Encoder
import errors.CodedException
import errors.SocketFailureException
import geometry.IntBounds
import headers.HeadersBuilder
import imaging.RequestUtils
import inject.InstanceProvider
import intercept.InterceptorChain
import keys.KeyMapper
import loader.LoadListener
import loader.LoaderImpl
import log.LogLevel
import log.LogTag
import log.Logger
import logs.LoaderLogger
import profile.InstallCallback
import provider.ContextProvider
import request.LoadOptions
import request.LoadRequest
import request.LoadSuccess
import app.io.TaskRunnable
import scheduler.TaskScheduler
import size.PixelDimension
import size.ScaleMode
import size.TargetSize
import socket.SocketHandle
import source.LoadSource
import stat.DailyStat
import stat.DailyStatPreferences
import stat.Stat
import app.stats.StatConfig
import stat.StatState
import stat.StoredStat
import statrepo.StatRepository
import state.StateObserver
import stream.ClientStream
import stream.StreamState
import tasks.TimeoutTask
import text.Strings
import threads.WorkerThreadFactory
import time.Clock
import trace.TraceClock
import trace.Tracing
import ui.WeakTarget
import websocket.ClosedTask
import websocket.ConnectionState
import websocket.FailureTask
import websocket.WebSocketClient

import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Multi-purpose adapter: [kind] selects the role it plays and [delegate] holds
 * the object that role works on.
 */
class TaggedWrapper(
    var delegate: Any?,
    val kind: Int,
) : ResourcePool,
    PoolHandle,
    StateObserver,
    InstanceProvider,
    StrongCache,
    StatRepository,
    InstallCallback,
    ConnectionFinder {

    /**
     * Requires a ContextProvider delegate; a new CreationContextFactory is built on every call and
     * nothing is cached.
     */
    override fun get(): Any {
        val context = (delegate as ContextProvider).context as Context
        return CreationContextFactory(context, TraceClock(19), ClockSource(19))
    }

    /**
     * Only kinds 1 and 14 get custom text; every other kind falls back to the default Object
     * string.
     */
    override fun toString(): String {
        return when (kind) {
            1 -> {
                (delegate as NodeSet).toString()
            }

            14 -> {
                // Kind 14 holds the flat array built by the HeadersBuilder constructor, with names
                // at even indices and values at odd ones. An odd length drops the last name
                // through integer division, so 5 entries print 2 lines. A null slot prints as
                // null.
                val pairs = delegate as Array<String?>
                val sb = StringBuilder()
                for (i in 0 until pairs.size / 2) {
                    sb.append(pairs.getOrNull(i * 2)).append(": ")
                        .append(pairs.getOrNull(i * 2 + 1)).append("\n")
                }
                sb.toString()
            }

            else -> {
                super.toString()
            }
        }
    }

    /**
     * Hands the InputStream over once: the delegate is cleared, so a second call returns null and
     * the stream now belongs to the caller.
     */
    fun takeStream(): InputStream? {
        val obj = delegate as InputStream?
        delegate = null
        return obj
    }

    /**
     * The reconnect task is scheduled with the current delay, and only then is the delay doubled
     * for the next disconnect. Starting at 1000 ms, successive disconnects wait 1000, 2000, 4000
     * ms and so on. Once doubling passes 900000, every later retry waits 900000 ms.
     */
    fun onBillingServiceDisconnected() {
        val manager = delegate as BillingManager
        BillingManager.logBillingEvent("onBillingServiceDisconnected()")
        BillingManager.handler.postDelayed(BillingTask(manager, 3), manager.reconnectDelay)
        // Back off exponentially, capped at 15 minutes.
        manager.reconnectDelay = Math.min(manager.reconnectDelay * 2, 900000L)
    }

    /**
     * Acts only on response code 0; any other code returns without doing anything. On success it
     * sends four requests to the same billing client. The first two are product-detail queries,
     * one for the in-app ids and one for the subscription ids. The last two are purchase queries
     * for subs and inapp. Each request gets its own BillingListener variant, so results are told
     * apart by listener.
     */
    fun onBillingSetupFinished(billingResult: BillingResponse) {
        val self = delegate as BillingManager
        BillingManager.logBillingEvent("onBillingSetupFinished()")
        if (billingResult.responseCode == 0) {
            val inAppProducts = ArrayList<Any?>()
            // map is used only for its side effect; each prefix becomes one product entry typed
            // inapp. An empty prefix list still sends a query with an empty list.
            self.inAppPrefixes.map { prefix ->
                val productBuilder = ProductBuilder(7, false)
                productBuilder.productId = prefix
                productBuilder.productType = "inapp"
                inAppProducts.add(productBuilder.build())
            }
            val paramsBuilder = ProductQuery()
            paramsBuilder.setProductList(inAppProducts)
            if (paramsBuilder.productList == null) {
                throw IllegalArgumentException("Product list must be set to a non empty list.")
            }

            self.billingClient.queryProducts(ProductQuery(paramsBuilder), BillingListener(self, 3))

            val subProducts = ArrayList<Any?>()
            // Same construction as the in-app list, with each prefix typed subs.
            self.subsPrefixes.map { prefix ->
                val productBuilder = ProductBuilder(7, false)
                productBuilder.productId = prefix
                productBuilder.productType = "subs"
                subProducts.add(productBuilder.build())
            }
            val subParamsBuilder = ProductQuery()
            subParamsBuilder.setProductList(subProducts)
            if (subParamsBuilder.productList == null) {
                throw IllegalArgumentException("Product list must be set to a non empty list.")
            }

            self.billingClient.queryProducts(ProductQuery(subParamsBuilder), BillingListener(self, 2))

            val subsClient = self.billingClient
            val subsListener = BillingListener(self, 4)
            // When executeAsync returns null, the failure is logged. The listener is then answered
            // synchronously with the client's timeout result, so it still receives exactly one
            // result.
            if (PlayClient.executeAsync(
                    PurchaseQueryTask(subsClient, subsListener, "subs"),
                    30000L,
                    TimeoutTask(18, subsClient, subsListener),
                    subsClient.handler(),
                    subsClient.executor()
                ) == null
            ) {
                val result = subsClient.timeoutResult()
                subsClient.logFailure(9, zzjd.MISSING_RESULT_FROM_EXECUTE_ASYNC, result)
                subsListener.onResult(result, zzbw.zzk())
            }

            val inAppClient = self.billingClient
            val inAppListener = BillingListener(self, 5)
            // Same pattern as the subs purchase query, for inapp.
            if (PlayClient.executeAsync(
                    PurchaseQueryTask(inAppClient, inAppListener, "inapp"),
                    30000L,
                    TimeoutTask(18, inAppClient, inAppListener),
                    inAppClient.handler(),
                    inAppClient.executor()
                ) == null
            ) {
                val result = inAppClient.timeoutResult()
                inAppClient.logFailure(9, zzjd.MISSING_RESULT_FROM_EXECUTE_ASYNC, result)
                inAppListener.onResult(result, zzbw.zzk())
            }
            return
        }
    }

    override fun onDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Maps the install result code to a name for logging; code 9 and unknown codes log an empty
     * message. Codes 6, 7 and 8 go to the error log with data as the throwable. For those codes,
     * data must be a Throwable or null, or the cast throws before the code is recorded.
     */
    override fun onResult(code: Int, data: Any?) {
        val msg = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", msg)
        } else {
            Log.e("ProfileInstaller", msg, data as Throwable?)
        }
        (delegate as ProfileInstallReceiver).setResultCode(code)
    }

    /**
     * Deletes every stats entry whose stored value is null, not a string, unparseable, or of a
     * type outside allowedStatTypes; non-stats keys are untouched. Keys are collected first and
     * removed afterwards through one editor. Example: with allowed {A} and entries k1 holding type
     * A, k2 type B and k3 the number 42, k2 and k3 are removed.
     */
    override fun clearDisallowedStats(allowedStatTypes: Set<*>) {
        val store = statStore()
        // Locks the same store that onStatsSent and clearStats lock, so their writes cannot
        // interleave with this read-then-remove.
        synchronized(store) {
            Logger.trace("clearDisallowedStats(allowedStatTypes: $allowedStatTypes)")
            val all = store.preferences().all
            val disallowed = LinkedHashMap<String, Any?>()
            for ((key, value) in all) {
                if (DailyStatPreferences.isStatsKey(key)) {
                    if (value != null) {
                        val json = value as? String
                        if (json != null) {
                            val stat = StatUtils.parseStat(json)
                            if (stat != null && (allowedStatTypes as Set<Any?>).contains(stat.statType())) {
                                continue
                            }
                        }
                    }
                    disallowed[key] = value
                }
            }
            val editor: SharedPreferences.Editor = store.preferences().edit()
            for (entry in disallowed.entries) {
                editor.remove(entry.key)
            }
            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            editor.apply()
        }
    }

    /**
     * Empty: on this side getEntry always misses and putEntry forwards to the weak cache, so
     * nothing is held here to trim.
     */
    override fun trimMemory(level: Int) {
    }

    /**
     * On success it advances the last-sent stamp and then removes the sent stats. On error it only
     * logs, leaving the stats stored for a later send.
     */
    override fun onStatsSent(stats: List<*>, error: CodedException?) {
        Logger.dev(">> DailyStatRepository::onStatsSent(stats: " + stats.size + ", e: " + error)
        if (error == null) {
            val store = statStore()
            val now = Clock.now()
            synchronized(store) {
                Logger.trace("DailyStats updateLastSentAt()")
                // Writing only when the stored stamp is older means an earlier clock reading never
                // moves the stamp backwards.
                if (store.preferences().getLong("PREFERENCE_KEY_LAST_SENT_AT", 0L) < now) {
                    store.preferences().edit().putLong("PREFERENCE_KEY_LAST_SENT_AT", now).apply()
                }
            }
            // Removal happens after the timestamp update and outside the synchronized block.
            statStore().removeStats(stats)
            return
        }
    }

    /**
     * Returns true only when at least one stats key is not from today and at least the configured
     * interval has passed since the last successful send. Example: an interval of 3600 becomes
     * 3600000 ms. With one key from a past day and a last send two hours ago, the gap of 7200000
     * ms is enough, so it returns true. With no stamp stored, the default 0 makes the gap the full
     * current clock value.
     */
    override fun isSendable(config: StatConfig, force: Boolean): Boolean {
        val intervalMillis = config.interval * 1000
        val keys = statStore().preferences().all.keys
        var count = 0
        for (key in keys) {
            if (DailyStatPreferences.isStatsKey(key)) {
                // Keys that Strings.matches pairs with today's yyyyMMdd date are treated as the
                // current day and are not counted.
                val currentDate =
                    StatUtils.formatDate(Clock.now(), "yyyyMMdd")
                if (currentDate != null && !Strings.matches(
                        key,
                        currentDate,
                        false
                    )
                ) {
                    count++
                }
            }
        }

        Logger.dev(T_2.j(count, "isSendable() count: "))
        // With nothing from past days, it returns false without reading the stamp.
        if (count > 0) {
            val lastSentAt =
                statStore().preferences().getLong("PREFERENCE_KEY_LAST_SENT_AT", 0L)
            val currentTime = Clock.now()
            val interval = currentTime - lastSentAt

            Logger.dev("isSendable() interval: " + interval + ", count: " + count + ", minimum interval: " + intervalMillis)
            if (interval >= intervalMillis) {
                return true
            }
        }

        return false
    }

    /**
     * Returns the same ConnectionPlanner delegate that findConnection drives.
     */
    override fun planner(): ConnectionPlanner {
        return delegate as ConnectionPlanner
    }

    /**
     * Loops over plans until one yields a connection. An unready plan first tries TCP, and tries
     * TLS only if TCP gave neither a follow-up plan nor a failure. A follow-up plan is pushed to
     * the front of deferredPlans and the loop restarts, so that plan is tried next. The first
     * IOException becomes the primary error, and later ones are suppressed onto it. That error is
     * thrown only once hasNext(null) reports no further option.
     */
    override fun findConnection(): PooledConnection {
        val self = delegate as ConnectionPlanner
        var exception: IOException? = null

        while (true) {
            // Checked once per loop turn, so a cancel is noticed before the next attempt, not
            // during one.
            if (self.call.canceled) throw IOException("Canceled")

            try {
                val plan = self.plan()
                if (!plan.isReady()) {
                    var nextRouteToTry = plan.connectTcp()
                    if (nextRouteToTry.nextPlan == null && nextRouteToTry.failure == null) {
                        nextRouteToTry = plan.connectTlsEtc()
                    }

                    val route = nextRouteToTry.nextPlan
                    val e = nextRouteToTry.failure
                    if (e != null) {
                        // Throwing here sends connect failures into the same catch as failures
                        // from plan().
                        throw e
                    }

                    if (route != null) {
                        self.deferredPlans.addFirst(route)
                        continue
                    }
                }

                // Reached by a plan that was already ready, or one whose connect steps ended with
                // no follow-up and no failure.
                return plan.handleSuccess()
            } catch (failure: IOException) {
                if (exception == null) {
                    exception = failure
                } else {
                    exception.addSuppressed(failure)
                }

                val canRetry = self.hasNext(null)
                if (!canRetry) {
                    throw exception
                }
            }
        }
    }

    /**
     * Collects every stats key not from today and parses its stored string. Entries that are
     * missing or fail to parse are skipped, not deleted. It returns at most limit stats, in the
     * order of getAll's key set, and a negative limit makes take throw IllegalArgumentException.
     */
    override fun getStats(limit: Int): List<*> {
        val store = statStore()
        val keys = store.preferences().all.keys
        val pendingKeys = ArrayList<String>()
        for (key in keys) {
            if (!DailyStatPreferences.isStatsKey(key)) {
                continue
            }
            val currentDate = StatUtils.formatDate(Clock.now(), "yyyyMMdd")
            if (currentDate == null || Strings.matches(key, currentDate, false)) {
                continue
            }
            pendingKeys.add(key)
        }
        val stats = ArrayList<StoredStat>()
        for (key in pendingKeys) {
            val preferences = store.preferences()
            var stat: StoredStat? = null
            val json = preferences.getString(key, null)
            if (json != null) {
                stat = StatUtils.parseStat(json)
            }
            if (stat != null) {
                stats.add(stat)
            }
        }
        return stats.take(limit)
    }

    /**
     * The entry is sized by the bitmap's allocation byte count.
     */
    override fun putEntry(key: CacheKey, bitmap: Bitmap, extras: Map<*, *>) {
        val weakCache = delegate as WeakCache
        weakCache.set(key, bitmap, extras, BitmapUtils.allocationByteCount(bitmap))
    }

    /**
     * Only DailyStat values are accepted; anything else, including null, returns false without
     * storing. PENDING, ENABLED and COLLECT_ONLY all append the stat and return true. DISABLED
     * drops it and returns false. Any other state returns true without storing.
     */
    override fun saveStats(state: StatState, stat: Stat?): Boolean {
        Logger.dev(">> DailyStatRepository::saveStats(stat: " + stat + ") state: " + state)
        val stats = stat
        if (stats !is DailyStat) {
            Logger.dev(">> DailyStatRepository::appendStats(stat: " + stat + ") invalid stat type")
            return false
        }
        return when (state) {
            StatState.DISABLED -> false
            StatState.PENDING -> {
                statStore().append(stats)
                true
            }
            StatState.ENABLED, StatState.COLLECT_ONLY -> {
                statStore().append(stats)
                true
            }
            else -> {
                true
            }
        }
    }

    /**
     * Always a miss.
     */
    override fun getEntry(key: CacheKey): CacheValue? {
        return null
    }

    /**
     * Only DISABLED has an effect: it wipes stored stats through clearStats.
     */
    override fun onStatStatusChanged(state: StatState, config: StatConfig?) {
        Logger.dev(">> DailyStatRepository::onStatStatusChanged() stats: " + state)
        when (state) {
            StatState.DISABLED -> {
                clearStats()
            }
            else -> {
            }
        }
    }

    override fun dispose() {
    }

    /**
     * Clears the whole preferences file, including PREFERENCE_KEY_LAST_SENT_AT, not just stats
     * keys.
     */
    override fun clearStats() {
        val store = statStore()
        synchronized(store) {
            store.preferences().edit().clear().apply()
        }
    }

    override fun clearMemory() {
    }

    /**
     * Delegates to SharedResources, keyed by the SharedResource delegate; each acquired instance
     * should be passed back to release on the same wrapper.
     */
    override fun acquire(): Any {
        val self = delegate as SharedResource
        return SharedResources.get(self)
    }

    override fun release(instance: Any?) {
        val self = delegate as SharedResource
        SharedResources.release(self, instance)
    }

    /**
     * Returns a memory-cached bitmap only when the request allows cache reads and the cached image
     * suits the requested size. The strong cache is tried first. On a miss, the weak cache's entry
     * list for the key is scanned under the weak cache's lock. The first entry whose bitmap is
     * still reachable is taken.
     */
    fun getCachedValue(request: LoadRequest, key: CacheKey, size: TargetSize, scale: ScaleMode): CacheValue? {
        if (!request.memoryCachePolicy.readEnabled) return null
        val self = delegate as LoaderImpl
        val cache = self.memoryCacheLazy.value as TieredCache?
        var response: CacheValue? = null
        if (cache != null) {
            response = cache.strongCache.getEntry(key)
            if (response == null) {
                val weakCache = cache.weakCache
                synchronized(weakCache) {
                    // Each key maps to a list of weak entries; entries whose bitmap has been
                    // collected are skipped.
                    val entries = (weakCache.cache as LinkedHashMap<*, *>)[key] as ArrayList<*>?
                    response = null
                    if (entries != null) {
                        val count = entries.size
                        for (i in 0 until count) {
                            val entry = entries[i] as WeakEntry
                            val candidate = entry.bitmapRef.get() as Bitmap?
                            val value = if (candidate != null) CacheValue(candidate, entry.extras) else null
                            if (value != null) {
                                response = value
                                break
                            }
                        }
                        // Prune collected references every few lookups.
                        if (weakCache.operationsSinceCleanUp++ >= 10) {
                            weakCache.cleanUp()
                        }
                    }
                }
            }
        }
        val cached = response ?: return null
        val bitmap = cached.bitmap
        val bitmapConfig = bitmap.config
        // A hardware bitmap is served only if the request allows hardware; a null config counts as
        // ARGB_8888, which is not hardware.
        val allowHardwareBitmap = !BitmapUtils.isHardware(bitmapConfig ?: Bitmap.Config.ARGB_8888) || request.allowHardware
        val isSampled = (cached.extras["coil#is_sampled"] as? Boolean) ?: false

        val isValid = if (!allowHardwareBitmap) {
            false
        } else if (size == TargetSize.ORIGINAL) {
            // An original-size request can't be served by a sampled image.
            !isSampled
        } else {
            // A key that carries a transformation size matches only the identical size string.
            val cachedSize = key.extras["coil#transformation_size"] as String?
            if (cachedSize != null) {
                cachedSize == size.toString()
            } else {
                val widthPx = size.width
                // Non-pixel dimensions become Integer.MAX_VALUE, which the exact-size branch
                // treats as undefined.
                val targetWidth = (widthPx as? PixelDimension)?.px ?: Integer.MAX_VALUE
                val heightPx = size.height
                val targetHeight = (heightPx as? PixelDimension)?.px ?: Integer.MAX_VALUE
                val requiredMultiplier = android.support.v4.media.session.a_2.g(
                    bitmap.width, bitmap.height, targetWidth, targetHeight, scale
                )
                val allowInexactSize = RequestUtils.allowsInexactSize(request)

                // Example: take a 200x100 bitmap, a 100x100 target and a multiplier of 0.5. The
                // scaled size is 100x50, and its width is within one pixel of the target, so the
                // image is valid. A multiplier above 1 is clamped to 1, so the bitmap is then
                // compared at its own size.
                val asShrinking = if (allowInexactSize) {
                    // Valid if the downscaled image matches either requested dimension.
                    val multiplier = if ((requiredMultiplier > 1)) 1.0 else requiredMultiplier
                    kotlin.math.abs(targetWidth - (multiplier * bitmap.width)) <= 1 ||
                            kotlin.math.abs(targetHeight - (multiplier * bitmap.height)) <= 1
                } else {
                    // Valid if each dimension is undefined or within one pixel.
                    (targetWidth == Integer.MIN_VALUE || targetWidth == Integer.MAX_VALUE || kotlin.math.abs(targetWidth - bitmap.width) <= 1) &&
                            (targetHeight == Integer.MIN_VALUE || targetHeight == Integer.MAX_VALUE || kotlin.math.abs(
                                targetHeight - bitmap.height
                            ) <= 1)
                }

                if (asShrinking) {
                    true
                } else {
                    // Sampled images can't be used for upscaling.
                    !((requiredMultiplier != 1.0 && !allowInexactSize) || (requiredMultiplier > 1.0 && isSampled))
                }
            }
        }

        return if (isValid) cached else null
    }

    /**
     * Logs the close and clears the current socket only if the closed socket is the current one.
     * Reconnect handling then goes to the executor with a coded exception. A close from a socket
     * with no known id is logged and ignored. Reconnect is suggested only when no disconnect is in
     * progress.
     */
    fun onClosed(webSocket: SocketHandle, code: Int, reason: String) {
        val self = delegate as WebSocketClient
        // Waits until no other thread holds the client lock.
        synchronized(self.lock) {}
        val message = "WebSocketClient[" + System.identityHashCode(this) + "] onClosed(code: " + code +
                ", reason: " + reason + ") - disconnectCalled=" + self.disconnecting.get()
        Logger.logByLevel(
            LogTag.CONNECTION,
            Pair(LogLevel.DEBUG, "Socket closed"),
            Pair(LogLevel.DEV, message)
        )

        val triggeredWebSocketId = self.findWebSocketId(webSocket)
        if (triggeredWebSocketId == null) {
            Logger.dev("onClosed(webSocket: $webSocket) Cannot find the webSocketId")
            return
        }

        val current = self.webSocket
        val currentWebSocketId = if (current != null) self.findWebSocketId(current) else null

        Logger.dev(
            T_2.o(
                StringBuilder("onClosed(webSocket: ").append(webSocket).append(", currentWebSocketId: ")
                    .append(currentWebSocketId).append(", triggeredWebSocketId : "),
                triggeredWebSocketId,
                ')'
            )
        )

        // Comparing ids keeps a late close from an older socket from clearing a newer current one.
        if (currentWebSocketId == triggeredWebSocketId) {
            self.resetCurrentWebSocket()
        }

        val shouldTryReconnect = !self.disconnecting.get()
        val exception =
            CodedException(T_2.j(code, "WS connection closed by server. "), 800200)

        // The task runs on the executor, not the callback thread, and receives the socket id
        // rather than the socket.
        self.executor.execute(ClosedTask(self, triggeredWebSocketId, shouldTryReconnect, exception, code))
    }

    /**
     * Follows the same flow as onClosed. The failure task also receives the DNS lookup result
     * recorded for this socket. The exception keeps the original throwable as its cause.
     */
    fun onFailure(webSocket: SocketHandle, t: Exception, response: HttpResponse?) {
        val self = delegate as WebSocketClient
        // Waits until no other thread holds the client lock.
        synchronized(self.lock) {}
        val message = "WebSocketClient[" + System.identityHashCode(this) + "] onFailed - disconnectCalled=" +
                self.disconnecting.get() + ", " + t + ", " + response
        Logger.logByLevel(
            LogTag.CONNECTION,
            Pair(LogLevel.DEBUG, "Socket closed"),
            Pair(LogLevel.DEV, message)
        )

        val triggeredWebSocketId = self.findWebSocketId(webSocket)
        if (triggeredWebSocketId == null) {
            Logger.dev("onFailure(webSocket: $webSocket) Cannot find the webSocketId")
            return
        }

        val current = self.webSocket
        val currentWebSocketId = if (current != null) self.findWebSocketId(current) else null

        val builder = StringBuilder("onFailure(webSocket: ").append(webSocket)
            .append(", currentWebSocketId: ").append(currentWebSocketId).append(", triggeredWebSocketId : ")
            .append(triggeredWebSocketId).append(", dnsLookUpResult: ")
        // dnsRecordFor may return null, in which case the log shows null.
        val record = self.dnsRecordFor(webSocket)
        Logger.dev(builder.append(record?.lookupResult).toString())

        if (currentWebSocketId == triggeredWebSocketId) {
            self.resetCurrentWebSocket()
        }

        val shouldTryReconnect = !self.disconnecting.get()
        val dnsIps = self.dnsRecordFor(webSocket)?.lookupResult
        val exception =
            SocketFailureException("Socket onFailure(dnsLookUpResult: $dnsIps) called by $t", t)
        self.executor.execute(FailureTask(self, triggeredWebSocketId, shouldTryReconnect, dnsIps, exception))
    }

    /**
     * Checks that the node is attached before the set is touched; the result is whatever
     * NodeSet.remove reports.
     */
    fun remove(node: LayoutNode): Boolean {
        if (!node.isAttached) {
            Assertions.fail("DepthSortedSet.remove called on an unattached node")
        }
        val self = delegate as NodeSet
        return self.remove(node)
    }

    /**
     * Same attachment check as remove before inserting.
     */
    fun add(node: LayoutNode) {
        if (!node.isAttached) {
            Assertions.fail("DepthSortedSet.add called on an unattached node")
        }
        val self = delegate as NodeSet
        self.add(node)
    }

    /**
     * Only the current socket is marked CONNECTED and starts follow-up work. An open from any
     * other known socket is passed to closeStale. An open from a socket with no id is logged and
     * ignored.
     */
    fun onOpen(webSocket: RealSocket, response: HttpResponse) {
        val self = delegate as WebSocketClient
        // Waits until no other thread holds the client lock.
        synchronized(self.lock) {}
        val builder = StringBuilder("onOpen instance : ").append(self).append(", ")
        val record = self.dnsRecordFor(webSocket)
        Logger.dev(builder.append(record?.lookupResult).toString())

        val triggeredWebSocketId = self.findWebSocketId(webSocket)
        if (triggeredWebSocketId == null) {
            Logger.dev("onOpen() Cannot find the webSocketId")
            return
        }

        val current = self.webSocket
        val currentWebSocketId = if (current != null) self.findWebSocketId(current) else null

        when (triggeredWebSocketId) {
            currentWebSocketId -> {
                self.connectionState.set(ConnectionState.CONNECTED)
                // The TLS version is logged only when the response carries a handshake.
                response.handshake?.let { handshake ->
                    Logger.info(LogTag.CONNECTION, "Socket opened: TLS version = ${handshake.tlsVersion.versionName}")
                }

                self.executor.execute(
                    TaskRunnable(self, triggeredWebSocketId, self.dnsRecordFor(webSocket)?.lookupResult, 13)
                )
            }
            else -> self.closeStale(webSocket)
        }
    }

    /**
     * Region.set replaces the region's previous contents with this rectangle.
     */
    fun setBounds(bounds: IntBounds) {
        val self = delegate as Region
        self.set(bounds.left, bounds.top, bounds.right, bounds.bottom)
    }

    /**
     * Builds the request path from the method's full name. With a payload, the stream switches to
     * GET and the payload is appended Base64-encoded as the query string. Example: a method named
     * pkg.Svc/Call with bytes gives /pkg.Svc/Call?<encoded>. Tracing starts first, and
     * Tracing.impl is read on both exit paths.
     */
    fun writeHeaders(metadata: MetadataSet?, value: ByteArray?) {
        Tracing.start()
        try {
            val self = delegate as ClientStream
            var path = "/" + self.method.fullName
            if (value != null) {
                self.useGet = true
                path += "?" + Encoder.BASE64.encode(value)
            }
            // The stream state is started under its own lock, so concurrent users of that lock see
            // either the old state or the started one.
            synchronized(self.state.lock) {
                StreamState.start(self.state, metadata, path)
            }
        } catch (failure: Throwable) {
            // Any error from the tracing read is attached as suppressed, so the original failure
            // is the one rethrown.
            try {
                Tracing.impl!!
            } catch (suppressed: Throwable) {
                failure.addSuppressed(suppressed)
            }
            throw failure
        }

        Tracing.impl!!
    }

    /**
     * Reports the channel's transport as in use or idle to its usage tracker.
     */
    fun setInUse(inUse: Boolean) {
        val self = delegate as ChannelState
        val transport = self.transport
        self.usage.updateObjectInUse(transport, inUse)
    }

    /**
     * The Nothing return type means this suspends until cancelled or failing and never returns
     * normally.
     */
    suspend fun collectInto(collector: ValueCollector): Nothing {
        val self = delegate as ValueFlow
        self.collect(collector)
    }

    /**
     * Completing the edit and reading the entry back happen under one lock on the disk cache, so
     * other holders of that lock cannot change the entry in between. Returns null when no snapshot
     * is found.
     */
    fun commitAndGet(): SnapshotHandle? {
        val self = delegate as CacheEditor
        val cache = self.cache as DiskCache
        val snapshot = synchronized(cache) {
            self.complete(true)
            cache.get((self.entry as CacheEntry).key)
        }
        if (snapshot != null) {
            return SnapshotHandle(snapshot)
        }
        return null
    }

    /**
     * Only casts: throws unless the delegate is a RuntimeHandle.
     */
    fun checkState() {
        delegate as RuntimeHandle
    }

    /**
     * Forces the lazy holder made by the (Context, String) constructor, so the store is created on
     * first use and reused afterwards.
     */
    fun statStore(): DailyStatPreferences {
        val self = delegate as Lazy<*>
        return self.value as DailyStatPreferences
    }

    /**
     * Updates the counters without locking. It copies the current array, bumps each index in
     * tableIds and retries with compareAndSet if another writer changed the value first. Ids
     * outside 0 until size are ignored. Example: state [3,0,5] with ids {0,2} becomes [4,0,6]. An
     * empty set publishes no copy at all.
     */
    fun incrementVersions(tableIds: Set<Int>) {
        if (!tableIds.isEmpty()) {
            val self = delegate as ValueFlow
            do {
                val current = self.value
                val oldState = current as IntArray
                val length = oldState.size
                val newState = IntArray(length)
                for (i in 0 until length) {
                    newState[i] = if (tableIds.contains(i)) oldState[i] + 1 else oldState[i]
                }
            } while (!self.compareAndSet(current, newState))
        }
    }

    /**
     * Tries the registered keyers in order. Only a keyer whose class accepts data is asked, and
     * the first non-null key wins. If no keyer yields a key, it returns null.
     */
    fun newCacheKey(request: LoadRequest, data: Any, options: LoadOptions, listener: LoadListener): CacheKey? {
        val self = delegate as LoaderImpl
        val transformations = request.transformations
        val keyers = self.components.keyers
        val count = keyers.size
        var index = 0
        var mappedData: String? = null
        while (index < count) {
            val pair = keyers[index] as Pair<*, *>
            val keyer = pair.first as KeyMapper<Any>?
            if ((pair.second as Class<*>).isAssignableFrom(data.javaClass)) {
                mappedData = keyer!!.key(data, options)
                if (mappedData != null) {
                    break
                }
            }
            index++
        }
        if (mappedData == null) {
            return null
        }

        val entryMap = request.parameters.entryMap
        val emptyExtras = emptyMap<String, String>()
        val cacheExtras: Map<String, String> =
            if (entryMap.isEmpty()) {
                emptyExtras
            } else {
                val destination = LinkedHashMap<String, String>()
                val iterator = entryMap.entries.iterator()
                if (iterator.hasNext()) {
                    iterator.next().value!!
                    throw ClassCastException()
                }
                destination
            }

        // With neither transformations nor extras, the key is the mapped string with an empty map.
        if (transformations.isEmpty() && cacheExtras.isEmpty()) {
            return CacheKey(mappedData, emptyExtras)
        }
        val extras = cacheExtras.toMutableMap()
        if (!transformations.isEmpty()) {
            if (transformations.size > 0) {
                transformations[0]!!
                throw ClassCastException()
            }
            // Records the requested size in the key's extras.
            extras["coil#transformation_size"] = options.size.toString()
        }
        return CacheKey(mappedData, extras)
    }

    companion object {
        /**
         * Wraps the cached bitmap in a drawable using the request's resources and reports
         * MEMORY_CACHE as the source. The disk cache key and sampled flag are carried over from
         * the entry's extras, and a missing or non-Boolean flag counts as not sampled.
         */
        @JvmStatic
        fun newMemoryCacheResult(
            chain: InterceptorChain?,
            request: LoadRequest,
            key: CacheKey,
            value: CacheValue
        ): LoadSuccess {
            val bitmap = value.bitmap
            val resources: Resources = request.context.resources
            val drawable = BitmapDrawable(resources, bitmap)
            val from = LoadSource.MEMORY_CACHE
            val extras = value.extras
            val diskCacheKey = extras["coil#disk_cache_key"] as? String
            val sampled = extras["coil#is_sampled"] as? Boolean
            val isSampled = sampled ?: false
            // True only when a chain is given and it reports a cached placeholder.
            val isPlaceholderMemoryCacheKeyPresent = chain != null && chain.isPlaceholderCached
            return LoadSuccess(drawable, request, from, key, diskCacheKey, isSampled, isPlaceholderMemoryCacheKeyPresent)
        }
    }

    // Secondary constructors
    constructor(context: Context, name: String) : this(
        lazy(
            PreferenceInitializer(
                context,
                1,
                name
            )
        ), 21
    )

    constructor(loader: LoaderImpl, logger: LoaderLogger?) : this(loader, 20)

    /**
     * Kind 14 pairs with the name/value formatting in toString.
     */
    constructor(builder: HeadersBuilder) : this((builder.namesAndValues as List<String>).toTypedArray(), 14)

    /**
     * Holds the target through a WeakReference, so this wrapper does not keep it reachable.
     */
    constructor(target: WeakTarget) : this(WeakReference(target), 9)

    /**
     * The marker byte only selects this overload; kind picks which delegate is built. Unlisted
     * kinds, such as 1, get a NodeSet ordered by NodeOrder.COMPARATOR.
     */
    constructor(kind: Int, marker: Byte) : this(
        when (kind) {
            5 -> null
            7 -> {
                val store = androidx.lifecycle.h_2(1)
                if (!store.b) {
                    if (store.c) {
                        Checks.fail("ManagedValuesStore tried to enter composition twice. Did you attempt to install the same store multiple times or into two compositions?")
                    }
                    store.b()
                    store.c = true
                }
                store
            }
            16 -> {
                val scheduler = TaskScheduler.INSTANCE
                ThreadInfoEvent(scheduler)
            }
            24 -> States.stateOf(false)
            25 -> Region()
            else -> NodeSet(NodeOrder.COMPARATOR)
        }, kind
    )

    /**
     * Sets the field accessible once at construction, before any use through this wrapper.
     */
    constructor(field: Field) : this(field, 23) {
        field.setAccessible(true)
    }

    /**
     * Builds a pool with no core threads and no upper bound. Idle threads end after 60 seconds,
     * and the SynchronousQueue hands each task straight to a thread, creating one when none is
     * idle.
     */
    constructor(threadFactory: WorkerThreadFactory) : this(
        ThreadPoolExecutor(
            0,
            Integer.MAX_VALUE,
            60L,
            TimeUnit.SECONDS,
            SynchronousQueue<Runnable>(),
            threadFactory
        ), 26
    )

    /**
     * Starts with one zero counter per table; incrementVersions updates this array.
     */
    constructor(tableCount: Int) : this(FlowUtils.create(IntArray(tableCount)), 18)
}
