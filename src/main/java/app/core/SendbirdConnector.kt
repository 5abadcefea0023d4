/*
 * Runs the Sendbird chat setup for the current user. initSendbirdChat works only after 2FA has
 * passed and initializes ChatInitializer under a class lock. fetchSendbirdSessionToken uses the
 * stored session token or requests one from the server. connect3 then hands the token and user id
 * to a background job on ChatInitializer's work executor. The init, request and retry callbacks
 * all receive this connector. retryCount persists across calls and limits how many token fetches
 * are started.
 */
package app.core

import android.content.Context
import app.tasks.BackgroundJob
import app.tasks.ChatInitializer
import app.tasks.ErrorLambda
import app.chat.LogLevel
import app.chat.SendbirdInitCallback
import app.handlers.DbInitCallback
import app.transport.MultiHolder
import app.log.AppLoggerHolder
import app.log.Logger2
import net.jalvovia.client.HttpSender
import app.params.InitParams
import app.storage.ClearOrder
import app.storage.LocalCacheConfig
import app.widget2.MainThreadPoster
import app.theme2.ThemeColors
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import kotlin.jvm.internal.Ref

class SendbirdConnector(val context: Context) {

    fun connect3(sessionToken: String?) {
        val userId = UserRepository(context).id.toString()
        val callback = SendbirdRetryCallback(this)
        Logger2.debugFormat(
            "-- isInitialized=(" + ChatInitializer.initInProgress + ", " +
                (ChatInitializer.initInProgress && ChatInitializer.dbSetupFinished) + ')',
        )
        // connect3 depends on ChatInitializer.initInProgress already being set; without it, the
        // method logs an error and throws RuntimeException.
        if (!ChatInitializer.initInProgress) {
            Logger2.error("SendbirdChat.init() should be called with returning true prior to connect().")
            throw RuntimeException("SendbirdChat.init() should be called with returning true prior to connect().")
        }
        // An empty user id string is posted to the main thread with the empty-id handler and the
        // retry callback, and no background job starts.
        if (userId.isEmpty()) {
            MainThreadPoster.post(
                ErrorLambda.userIdEmptyHandler,
                callback,
            )
        } else {
            androidx.room.I_2.I(ChatInitializer.workExecutor, BackgroundJob(callback, userId, sessionToken, 0))
        }
    }

    fun initSendbirdChat() {
        val userRepo = UserRepository(context)
        if (!userRepo.is2faPassed) {
            return
        }
        val logLevel = LogLevel.WARN
        val localCacheConfig = LocalCacheConfig()
        val themeColors = ThemeColors()
        val callback = SendbirdInitCallback(this, 1)
        // Locking on the ChatInitializer class keeps two calls from building and applying init
        // params at the same time.
        synchronized(ChatInitializer::class.java) {
            // The cache size has a lower bound of 64; a custom clear order without a comparator falls back to the default.
            val maxSize = Math.max(localCacheConfig.maxSize, 64L)
            // With maxSize 10 the copy gets 64; with 200 it keeps 200. A CUSTOM clear order that
            // has a comparator is kept unchanged.
            val cacheConfig = if (localCacheConfig.clearOrder == ClearOrder.CUSTOM && localCacheConfig.customClearOrderComparator == null) {
                Logger2.warn("LocalCacheConfig.clearOrder is set to 'custom', but the LocalCacheConfig.customClearOrderComparator was not set. SDK will use default clearOrder.")
                localCacheConfig.copy(maxSize = maxSize, clearOrder = ClearOrder.MESSAGE_COLLECTION_ACCESSED_AT)
            } else {
                localCacheConfig.copy(maxSize = maxSize)
            }
            val params = InitParams("YOUR_SENDBIRD_APP_ID", context, logLevel, true, cacheConfig)
            params.themeColors = themeColors
            ChatInitializer.initialize(params, callback)
        }
    }

    fun fetchSendbirdSessionToken() {
        // The count is checked with > 3 before it is incremented, so attempts start at counts 0
        // through 3. The fifth call only logs and returns, and nothing here resets the count.
        if (retryCount > 3) {
            AppLoggerHolder.logger.debug()
            return
        }
        retryCount++
        val sessionTokenRef = Ref.ObjectRef<String>()
        val userId = UserRepository(context)
        sessionTokenRef.element = userId.sendbirdSessionToken

        // A null stored token throws here through !!. An empty token triggers a server request
        // whose callback receives this same ObjectRef; a non-empty token connects at once.
        if (sessionTokenRef.element!!.length == 0) {
            val httpSender = HttpSender(context)
            val apiConfig = TornUrls(context)
            val dbCallback = DbInitCallback(20, sessionTokenRef, this)
            val params = MultiHolder(21)
            params.addParam("step", "getSendbirdSessionToken")
            params.addParam("api_token", UserRepository(context).apiToken)
            httpSender.request(apiConfig.getMobilePageUrl(), params.build(), dbCallback)
        } else {
            this.connect3(sessionTokenRef.element)
        }
    }

    var retryCount: Int = 0
}
