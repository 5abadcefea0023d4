/*
 * Runs SDK start-up and teardown through a singleton whose executors, instance reference and flags
 * are shared by all calls. init checks the app ID and returns early when isSameInitParams matches
 * the running or pending setup. Otherwise it runs the runnables gathered from the previous
 * executors, builds fresh ones, and queues an InitRunnable on the new main executor. initDatabase
 * opens the database, waits on a latch, stores preferences and posts success or error to the
 * callback, while clearCache and clearDB undo that state. getChatMain may block the caller up to
 * seven seconds while an init is pending.
 */
package app.tasks

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.room.I_2
import app.api.handler.PushTokenResponseHandler
import app.cache2.StorageMode
import app.core.PushTokenCallback
import app.db.DbInitCallback
import app.exception.SendbirdException
import app.internal.log.InternalLogLevel
import app.log.LogLevel
import app.log.Logger
import app.main.ChatMainInstance
import app.model.PushProvider
import app.params.InitParams
import app.preferences.AppPreferences
import app.push.PushTokenRequest
import app.request.RequestSender
import app.sdk.SdkInfo
import app.sdk.SdkPlatform
import app.sdk.SdkProduct
import app.sendbird.cache.SendbirdPreferences
import app.shadow.DispatchLambda
import app.task.DbResultError
import app.task.DbResultSuccess
import app.task.NamedThreadFactory
import app.ui2.toPushProvider
import app.user.CurrentUser
import app.widget2.MainThreadPoster
import app.worker.BackgroundTask
import auth2.AuthSdk
import org.conscrypt.Conscrypt
import java.lang.ref.WeakReference
import java.security.Security
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object ChatInitializer {

    /**
     * Created once with the object and never replaced, unlike the two executors below, which each
     * non-matching init recreates.
     */
    @JvmField
    val workExecutor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory("sbc_we"))

    /**
     * Single-threaded, so InitRunnable, SameInitRunnable and GetChatMainTask run one at a time in
     * the order they were submitted.
     */
    @JvmField
    var mainExecutor: ExecutorService? = null

    @JvmField
    var callbackExecutor: ExecutorService? = null

    /**
     * Weak, so once the pending params are collected, isSameInitParams sees null here and falls
     * back to treating the call as a new setup.
     */
    @JvmField
    var initParamsRef: WeakReference<InitParams>? = null

    /**
     * Null until an initialization publishes an instance; init and clearCache reset it, and
     * getChatMain throws while it stays null.
     */
    @JvmField
    var chatMain: ChatMainInstance? = null

    /**
     * Set after init queues its runnable and cleared here only by clearCache; while true,
     * getChatMain waits on the main executor before failing.
     */
    @JvmField
    var initInProgress = false

    /**
     * initDatabase sets this on both success and failure, so it marks that setup has ended, not
     * that the database is usable.
     */
    @JvmField
    var dbSetupFinished = false

    init {
        ConcurrentHashMap<Any, Any>()
        ConcurrentHashMap<Any, Any>()
    }

    @JvmField
    val sdkInfo: SdkInfo = SdkInfo(
        SdkProduct.CHAT,
        SdkPlatform.ANDROID,
        "4.32.4",
    )

    /**
     * Initializes the SendbirdChat SDK.
     *
     * @param initParams The parameter for initializing the SendbirdChat SDK.
     * @param callback The callback for the initialization of the SendbirdChat SDK.
     */
    fun init(
        initParams: InitParams,
        callback: InitCallback?,
    ) {
        // Applies the requested level only when the current minimum is ordered above DEV, so a
        // level at or below DEV, once set, is kept across inits.
        if (Logger.minLevel.order > LogLevel.DEV.order) {
            val logLevel = when (initParams.initLogLevel) {
                InitLogLevel.VERBOSE -> LogLevel.VERBOSE
                InitLogLevel.DEBUG -> LogLevel.DEBUG
                InitLogLevel.INFO -> LogLevel.INFO
                InitLogLevel.WARN -> LogLevel.WARN
                InitLogLevel.ERROR -> LogLevel.ERROR
                InitLogLevel.NONE -> LogLevel.NONE
            }
            Logger.minLevel = if (logLevel == LogLevel.INTERNAL) {
                LogLevel.VERBOSE
            } else {
                logLevel
            }
            // Mirrors the same level onto AuthSdk so both loggers filter alike.
            AuthSdk.setLogLevel(
                when (initParams.initLogLevel) {
                    InitLogLevel.VERBOSE -> InternalLogLevel.VERBOSE
                    InitLogLevel.DEBUG -> InternalLogLevel.DEBUG
                    InitLogLevel.INFO -> InternalLogLevel.INFO
                    InitLogLevel.WARN -> InternalLogLevel.WARN
                    InitLogLevel.ERROR -> InternalLogLevel.ERROR
                    InitLogLevel.NONE -> InternalLogLevel.NONE
                },
            )
        }
        Logger.info("init: $initParams")

        // A blank ID, such as "" or "   ", fails at once: the error callback is posted to the main
        // thread and no executor or field is touched.
        if (initParams.appId.isBlank()) {
            Logger.error("App ID should contain a valid value.")

            MainThreadPoster.post(
                ErrorCallbackTask(callback),
                callback,
            )
            return
        }

        // Captured before chatMain is reset below, so InitRunnable still receives the previous
        // instance.
        val currentChatMain = chatMain

        val requestedSamePrms = isSameInitParams(initParams)
        // Matching params only queue SameInitRunnable on the existing executor and leave
        // executors, instance and flags as they are; if mainExecutor is null nothing is queued and
        // the callback is not reached.
        if (requestedSamePrms) {
            Logger.debug("same init. useCaching: true isDbOpened = ${ currentChatMain?.db?.isOpen }, isDatabaseSetupFinished = $dbSetupFinished")
            mainExecutor?.let {
                I_2.I(
                    it,
                    SameInitRunnable(
                        initParams,
                        callback,
                    ),
                )
            }
            return
        }

        // Gathers runnables from both old executors; they run synchronously on the caller's thread
        // below, before the replacement executors exist.
        val lastExecutor = ArrayList<Runnable>()
        mainExecutor?.let {
            lastExecutor.addAll(I_2.F(it))
        }
        callbackExecutor?.let {
            lastExecutor.addAll(I_2.F(it))
        }

        // Updated before the gathered runnables run, so an isSameInitParams call made meanwhile
        // compares against the new params with chatMain null.
        initParamsRef = WeakReference(initParams)
        chatMain = null

        lastExecutor.forEach { it.run() }

        // The millisecond suffix gives each generation of threads its own name.
        mainExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory("sbc_cmce_${System.currentTimeMillis()}"))
        callbackExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory("sbc_ce_${System.currentTimeMillis()}"))
        BackgroundTask().start()

        AuthSdk.unregisterAppLifecycle(initParams.context, true)
        // Reset before the new setup is queued, so the flag only turns true again once
        // initDatabase ends for this init.
        dbSetupFinished = false

        I_2.I(
            mainExecutor,
            InitRunnable(
                initParams.context,
                currentChatMain,
                initParams,
                callback,
                this,
            ),
        )
        initInProgress = true
    }

    @JvmStatic
    fun clearDB(
        context: Context,
        currentChatMain: ChatMainInstance?,
    ): SendbirdException? {
        // Best effort: returns null when the file is gone or deleted; a false delete becomes an
        // exception with code 800700, and any throwable becomes one wrapped with code 0.
        Logger.dev("clearCachedDataBlocking")
        val result = try {
            try {
                // Falls back to the global instance; getChatMain may wait and then throw, and in
                // that case only the file and preferences are cleared.
                val instance = currentChatMain ?: try {
                    getChatMain(throwException = false)
                } catch (e: Exception) {
                    Logger.dev("clearCachedDataBlocking: chatMain is not initialized yet. ${e.message}")
                    null
                }
                if (instance != null) {
                    instance.clearCachedData(StorageMode.DB_ONLY)
                    instance.db.close()
                }
            } catch (e: Exception) {
                Logger.dev("clearCachedDataBlocking: ${e.message}")
            }

            Logger.dev("deleteDatabase()")
            val databasePath = context.getDatabasePath("sendbird_master.db")
            val deleted = if (databasePath.exists()) {
                Logger.dev("deleteDatabase() dbFile exists")
                databasePath.delete()
            } else {
                Logger.dev("deleteDatabase() dbFile doesn't exist")
                true
            }

            // Clear the cache preferences but keep the changelog base timestamp.
            val cacheStore = SendbirdPreferences.cacheStore
            cacheStore.initialize(context)
            // Read before clearing and written back only when present, so a missing timestamp
            // stays missing instead of becoming zero.
            val changelogBaseTs = AppPreferences.getLongOrNull(cacheStore, "KEY_CHANGELOG_BASE_TS")
            AppPreferences.clear(cacheStore)
            if (changelogBaseTs != null) {
                AppPreferences.putLong(cacheStore, "KEY_CHANGELOG_BASE_TS", changelogBaseTs.toLong())
            }
            DbResultSuccess(deleted)
        } catch (e: Throwable) {
            Logger.dev("Exception in deleting database. ${Log.getStackTraceString(e)}")
            DbResultError(SendbirdException(0, e))
        }
        // Example: the file exists but delete returns false, giving DbResultSuccess(false) and so
        // the 800700 exception.
        return when (result) {
            is DbResultSuccess -> if (!result.value) {
                SendbirdException("Failed to clear cached data.", 800700)
            } else {
                null
            }
            is DbResultError -> result.value
        }
    }

    @JvmStatic
    fun clearCache(
        clearCache: StorageMode,
    ) {
        try {
            // Throws when no instance exists; the catch lets the executor and flag reset below run
            // anyway.
            val chatMain = getChatMain(throwException = false)

            chatMain.destroy(clearCache)
            AuthSdk.unregisterAppLifecycle(
                chatMain.chatContext.initParams.context,
                false,
            )
        } catch (e: Exception) { /* nothing to do */ }

        // Both executors stay referenced after this; the next non-matching init replaces them.
        mainExecutor?.let { I_2.E(it) }
        callbackExecutor?.let { I_2.E(it) }

        initInProgress = false
        dbSetupFinished = false
        // With chatMain and initParamsRef both null, the next isSameInitParams returns false, so
        // any later init does a full setup.
        chatMain = null
        initParamsRef = null
    }

    @JvmStatic
    fun initConscrypt() {
        Logger.debug("initConscrypt")
        // Position 1 gives Conscrypt top priority; insertProviderAt reports -1 when the provider
        // is already installed.
        try {
            Logger.debug("conscrypt inserted at ${Security.insertProviderAt(Conscrypt.newProvider(), 1)}")
        } catch (e: NoClassDefFoundError) {
            // A missing Conscrypt class is logged only below API 29 and is otherwise ignored.
            if (Build.VERSION.SDK_INT < 29) {
                Logger.warn(
                    "[SendbirdChat] Couldn't locate conscrypt dependency from your build.gradle. If this is intended, you can safely ignore this log.\nDetail error = " +
                        Log.getStackTraceString(e),
                )
            }
        } catch (e: Throwable) {
            Logger.warn(
                "[SendbirdChat] TLS 1.3 might be disabled for some unknown reason. If this is intended, you can safely ignore this log.\nDetailed error = " +
                    Log.getStackTraceString(e),
            )
        }
    }

    @JvmStatic
    fun getChatMain(throwException: Boolean): ChatMainInstance {
        // The wait happens only while no instance exists and an init is pending; the task is
        // queued behind that init on the single thread.
        if (this.chatMain == null) {
            if (initInProgress) {
                try {
                    // Waits for the pending init task on the main executor.
                    val future = I_2.I(
                        mainExecutor,
                        GetChatMainTask(),
                    )
                    // Bounded to seven seconds; a timeout or any failure is swallowed and the null
                    // check below decides the outcome.
                    future?.get(7L, TimeUnit.SECONDS)
                } catch (ignored: Exception) {}
            }
        }
        val chatMain = this.chatMain
        if (chatMain == null) {
            Logger.error("SendbirdChat instance hasn't been initialized yet. Try SendbirdChat.init().")
            throw RuntimeException("SendbirdChat instance hasn't been initialized yet. Try SendbirdChat.init().")
        }

        // throwException only controls this log; the instance is returned whether or not setup has
        // finished.
        if (!dbSetupFinished && throwException) {
            Logger.error("SendbirdChat db setup is not finished yet.")
        }

        return chatMain
    }

    @JvmStatic
    val currentSession: CurrentUser?
        get() = try {
            getChatMain(throwException = true).chatContext.currentUser()
        } catch (ignored: Exception) {
            null
        }


    @JvmStatic
    fun isSameInitParams(initParams: InitParams): Boolean {
        val initParamsInProgress = initParamsRef?.get()
        val currentChatMain = chatMain
        val mainInitParams = currentChatMain?.chatContext?.initParams
        // Compares against the running instance's params when one exists, otherwise against the
        // in-flight params.
        val previousParams = if (currentChatMain != null) mainInitParams else initParamsInProgress
        // With no instance but pending params, the cache counts as open; with neither, the result
        // is null and the params never match.
        val isOpened = currentChatMain?.chatContext?.useLocalCache?.get() ?: if (initParamsInProgress != null) {
            true
        } else {
            null
        }
        // Example: same appId, localConfigs and sendEndOfReadReceipt, but useLocalCache false,
        // gives false, so init rebuilds everything.
        val isSame = previousParams?.run {
            appId == initParams.appId &&
                localConfigs == initParams.localConfigs &&
                sendEndOfReadReceipt == initParams.sendEndOfReadReceipt &&
                isOpened == true
        } ?: false

        Logger.debug("current params: $initParams, previous main params: $mainInitParams, initParamsInProgress: $initParamsInProgress, same params: $isSame")
        return isSame
    }

    @JvmStatic
    fun registerPushToken(gcmRegToken: String, callback: PushTokenCallback?) {
        // Throws if the SDK is not initialized; the token is always registered under the GCM
        // provider.
        val pushManager = getChatMain(true).chatContext.authClient.pushManager
        val type = toPushProvider(PushProvider.GCM)
        val handler = DispatchLambda(callback)
        val apiClient = pushManager.apiClient
        val deviceInfo = pushManager.state.deviceInfo
        // A null deviceInfo passes a null device id to the request.
        val request = PushTokenRequest(type.value, gcmRegToken, deviceInfo?.id)
        RequestSender.send(
            apiClient.connection.requestQueue(),
            request,
            PushTokenResponseHandler(apiClient, type, gcmRegToken, handler),
        )
    }

    @JvmStatic
    fun initDatabase(
        currentChatMain: ChatMainInstance,
        context: Context,
        appId: String,
        callback: InitCallback?,
    ): Unit {
        val chatContext = currentChatMain.chatContext
        try {
            // The latch is handed to DbInitCallback, and this thread then blocks for up to 60
            // seconds until it reaches zero.
            val countDownLatch = CountDownLatch(1)
            val appContext = context.applicationContext

            currentChatMain.openDatabase(
                appContext,
                DbInitCallback(
                    callback,
                    countDownLatch,
                ),
            )
            // Wait until the database is set up.
            // If the task is timed out, the exception is thrown.
            if (!countDownLatch.await(60, TimeUnit.SECONDS)) {
                throw SendbirdException("Db initialize took more than 60 seconds.", 800700)
            }

            // These preferences are written only after the database setup succeeds.
            SendbirdPreferences.lifecycleStore.run {
                AppPreferences.putString(
                    this,
                    "KEY_CURRENT_APPID",
                    appId,
                )
                AppPreferences.putBoolean(
                    this,
                    "KEY_SQLCIPHER_ENABLED",
                    false,
                )
            }

            dbSetupFinished = true

            MainThreadPoster.post(
                InitSuccessTask,
                callback,
            )

            return Unit
        } catch (e: Throwable) {

            Logger.warn("++ Changing to useLocalCache=false mode from exception:\n${ Log.getStackTraceString(e) }")

            // On any failure the instance drops to no-local-cache mode, but only if it was using
            // the cache; clearDB then removes the partial database, and its result is not checked.
            chatContext.useLocalCache.compareAndSet(true, false)

            clearDB(
                context = context,
                currentChatMain = currentChatMain,
            )

            dbSetupFinished = true

            // The callback receives the original throwable, such as the 60-second timeout
            // exception raised above.
            MainThreadPoster.post(
                ErrorRunnable(e),
                callback,
            )

            return Unit
        }
    }
}
