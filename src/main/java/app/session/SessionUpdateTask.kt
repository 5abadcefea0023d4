/*
 * Runs one session-key update as a Callable and turns the error code it was given into a
 * SessionUpdateResult. Revoked codes give SessionRevoked at once. A task created before the
 * listener's last refresh time gives TabUpdateResult(false). Otherwise a retry loop of up to three
 * passes tries to get a new key, by LOGI command while the session is active or else by API
 * request. The key is applied through the session manager's session. Before returning, the result
 * is passed to the socket state manager's executor as a refresh success, a refresh error, or a
 * disconnect that destroys the manager.
 */
package app.session

import androidx.room.I_2
import app.api.SessionKeyRefreshRequest
import app.command.CommandResponse
import app.command.ErrorCommandResponse
import app.command.LogiCommand
import app.command.LogiResponse
import app.command.LoginCommand
import app.error.ErrorCodes
import app.event.DeauthenticateEvent
import app.exception.ChatException
import app.exception.ChatStateException
import app.json.getListOrEmpty
import app.json.getStringOrNull
import app.log.LogLevel
import app.log.LogTag
import app.log.Logger
import app.model.ServiceType
import app.net.socket.DisconnectReason
import app.request.ChannelRequestListener
import app.task.ErrorResponse
import app.task.LockTimeoutException
import app.task.SuccessResponse
import app.task.TimeoutDuration
import app.task.TimeoutLock
import com.google.gson.JsonElement
import java.util.concurrent.Callable

/**
 * The errorCode constructor value is mutable state: the retry loop rewrites it to steer later
 * passes, and zero marks a finished refresh.
 */
internal class SessionUpdateTask(
        private val request: ChannelRequestListener,
        private var errorCode: Int,
        private val createdAt: Long
) : Callable<SessionUpdateResult> {

    override fun call(): SessionUpdateResult {
        Logger.debug("update job start")
        val isRevoked = ErrorCodes.isRevoked(errorCode)
        val result: SessionUpdateResult = if (isRevoked) {
            Logger.debug("Revoked error code. $errorCode")
            val moreInfo = when (errorCode) {
                400300 -> "User has been deactivated"
                400301 -> "User is not found"
                else -> "Session token has been revoked"
            }
            SessionRevoked(ChatException(moreInfo, errorCode))
        } else if (createdAt < request.lastRefreshTime.get()) {
            Logger.debug("already refreshed.")
            TabUpdateResult(false)
        } else {
            // The labelled run block makes each return@refresh the value of result, so every path
            // still reaches the notification step after it.
            run refresh@{
                val session = request.sessionKey
                // With no session key, the code takes the 400309 path, which its log labels
                // keyExpired, so a key is fetched instead of a token.
                if (session.isNullOrEmpty()) {
                    Logger.debug("guest login.")
                    errorCode = 400309
                }

                var i = 0
                while (i < 3) {
                    Logger.debug("retryCount : ${++i}, " +
                            " tokenExpired : ${errorCode == 400302}, " +
                            "keyExpired : ${errorCode == 400309}")

                    // fetchNewToken is declared to return Nothing, so whenever this branch runs it
                    // ends the refresh with BackgroundJobError.
                    when (errorCode) {
                        400302 -> {
                            try {
                                fetchNewToken()
                            } catch (e: ChatException) {
                                Logger.debug("fetch token exception: $e")
                                return@refresh BackgroundJobError(e)
                            }
                        }
                    }

                    when (errorCode) {
                        400309 -> {
                            try {
                                val appServices = refreshSession()
                                Logger.debug("refresh done: $appServices")
                                // Success needs a non-null AppServices and a session manager and
                                // session to execute it; any missing piece counts as failure.
                                val success = appServices?.let { request.sessionManager?.session?.execute(it) } ?: false
                                if (!success) {
                                    Logger.debug("Session refreshed without exception, but failed to refresh with the new key. (Failed to get key or services are empty.)")
                                    val e = ChatException("Session refreshed without exception, but failed to refresh with the new key. (Failed to get key or services are empty.)",
                                            800502)
                                    return@refresh BackgroundJobError(e)
                                }
                                // Clearing errorCode before break makes the check after the loop
                                // yield TabUpdateResult(true).
                                errorCode = 0
                                request.lastRefreshTime.set(System.currentTimeMillis())
                                Logger.verbose("refreshed on : ${request.lastRefreshTime.get()}")
                                break
                            } catch (e: ChatException) {
                                Logger.warning("refresh exception: $e")
                                val code = e.code
                                // When the server answers with 400302 or 400309, errorCode takes
                                // that value, so the next pass handles the new condition. A 400302
                                // answer therefore goes to fetchNewToken.
                                if (code == 400302 || code == 400309) {
                                    errorCode = code
                                    continue
                                }
                                if (ErrorCodes.isRevoked(code)) {
                                    Logger.debug("Invalid token passed on from SessionHandler.onSessionTokenRequired().")
                                    return@refresh SessionRevoked(e)
                                }
                                // Any other exception still uses up a pass. For example, three
                                // such failures leave i at 3 and errorCode at 400309, which gives
                                // the max-retry error.
                                continue
                            }
                        }
                        else -> continue
                    }
                }

                // The loop can also run out with a code that neither branch handles, and that case
                // falls through to TabUpdateResult(true).
                if (i >= 3 && (errorCode == 400309 || errorCode == 400302)) {
                    Logger.debug("Max retry for updating session key has exceeded.")
                    BackgroundJobError(
                            ChatException("Max retry for updating session key has exceeded.",
                                    800502))
                } else {
                    TabUpdateResult(true)
                }
            }
        }
        Logger.debug("refresh session result: $result, queued count: ${request.commandQueue.queuedJobs.size}")
        // Results are only reported when the session manager still exists; otherwise the caller
        // just gets the result back.
        request.sessionManager?.let { onUpdateSessionTaskFinished(it, result) }
        return result
    }

    private fun onUpdateSessionTaskFinished(manager: SessionManager, result: SessionUpdateResult) {
        Logger.debug("onUpdateSessionTaskFinished: $result")
        // Each of the three result kinds is passed to the socket state manager's executor; when
        // there is no event handler or state manager, nothing is reported.
        if (result is TabUpdateResult) {
            if (result.refreshed) {
                manager.eventHandler?.let { handler ->
                    Logger.debug("onSessionRefreshed()")
                    handler.connectionManager.socketStateManager?.let { csm ->
                        I_2.H(csm.executor) { csm.onSessionRefreshed() }
                    }
                }
            }
        } else if (result is BackgroundJobError) {
            manager.eventHandler?.let { handler ->
                val error = result.error
                Logger.debug("onSessionError(e: $error)")
                handler.connectionManager.socketStateManager?.let { csm ->
                    Logger.info("csm onSessionRefreshError: $error")
                    I_2.H(csm.executor) { csm.onSessionRefreshError(error) }
                }
            }
        } else if (result is SessionRevoked) {
            manager.eventHandler?.let { handler ->
                val onDisconnected = { manager.destroy() }
                Logger.debug("onSessionClosed()")
                val connectionManager = handler.connectionManager
                val reason = DisconnectReason.SESSION_TOKEN_REVOKED
                connectionManager.tabController.setStopped(true)
                val csm = connectionManager.socketStateManager
                Logger.warning("Disconnect - connectionStateManager exists:" + (csm != null))
                if (csm != null) {
                    val future = I_2.H(csm.executor) { csm.disconnect(reason) { onDisconnected() } }
                    // When a future comes back, get() blocks this task until it completes.
                    future?.get()
                } else {
                    val sessionManager = connectionManager.sessionManager
                    val hasSessionKey = sessionManager.hasSessionKey()
                    val hasSavedSessionKey = sessionManager.keyStore.savedSessionKey() != null
                    val context = connectionManager.context
                    Logger.debug(">> deAuthenticateBlocking(), reason: $reason, hasSessionKey=$hasSessionKey" +
                            " hasSavedSessionKey=$hasSavedSessionKey, currentUser=${context.currentUser == null}")
                    // A DeauthenticateEvent is dispatched only if a session key, a saved key or a
                    // current user still exists; the manager is destroyed in every case.
                    if (hasSessionKey || hasSavedSessionKey || context.currentUser != null) {
                        connectionManager.eventDispatcher.dispatch(DeauthenticateEvent(reason))
                    }
                    onDisconnected()
                }
            }
        }
    }

    /**
     * Returns the new key and services, or null when no key came back. Errors are thrown as
     * ChatException.
     */
    internal fun refreshSession(): AppServices? {
        val connected = request.sessionContext.sessionActive
        Logger.debug("connected : $connected")
        val result: AppServices?
        if (connected) {
            result = try {
                refreshSessionByLogi()
            } catch (e: ChatException) {
                // Expired or revoked sessions go back to the caller; other errors fall back to the API.
                when {
                    e.code == 400302 || e.code == 400309 || ErrorCodes.isRevoked(e.code) -> throw e
                    else -> {
                        Logger.debug("refreshed by LOGI exception : ${Logger.stackTrace(e)}")
                        refreshSessionByApi()
                    }
                }
            }
        } else {
            result = refreshSessionByApi()
        }
        return result
    }

    /**
     * Builds a key-refresh API request from the app id, the current key, the session's services
     * and the user id, and sends it through the session context's request queue.
     */
    private fun refreshSessionByApi(): AppServices? {
        return try {
            Logger.debug("refreshing by api")
            val context = request.sessionContext
            val iUser = context.currentUser
                    ?: throw ChatStateException("currentUser is not set when trying to refresh the session.", 4)
            val sKey = request.sessionKey
            // A null session manager is treated as the user having logged out, so no refresh can
            // run.
            val manager = request.sessionManager ?: throw ChatException("Session refresher has been destroyed.(user logged out)",
                    800502)
            val session = manager.session
            val services = session?.data?.services ?: emptyList()
            val appId = context.appId
            val userId = iUser.userId
            val apiCommand = SessionKeyRefreshRequest(appId, sKey, services, userId)
            val response = request.sessionContext.requestQueue.sendApiRequest(apiCommand)
            when (response) {
                is SuccessResponse<*> -> {
                    Logger.debug("refresh sessionKey by API succeeded")
                    val message = "refresh sessionKey by API succeeded : ${response.value}"
                    val tag = LogTag.DEFAULT
                    if (Logger.isEnabled(LogLevel.INTERNAL)) {
                        Logger.log(tag.tag(), LogLevel.INTERNAL, message)
                    }
                    (response.value as JsonElement).asJsonObject.let { result ->
                        result.getStringOrNull("key")?.let { key ->
                            return AppServices(key, 0, result.getListOrEmpty<String>("services").mapNotNull { ServiceType.from(it) })
                        }
                    }
                    // This null is reached only when the success body has no "key" string.
                    null
                }
                is ErrorResponse -> {
                    Logger.debug("refresh sessionKey by API failed : $response")
                    throw response.error
                }
            }
        } catch (e: Exception) {
            // Non-ChatException failures are wrapped with code 800502, so callers only need to
            // catch ChatException.
            throw if (e is ChatException) {
                e
            } else {
                ChatException(e.message, 800502)
            }
        }
    }

    @Throws(ChatException::class)
    private fun refreshSessionByLogi(): AppServices? {
        val sKey = request.sessionKey
        val io = LogiCommand(sKey)
        Logger.debug("logiCommand : $io")

        var logiResponse: CommandResponse? = null
        val context = request.sessionContext
        val lock = TimeoutLock("sr-rskbl", TimeoutDuration(30L))
        val executor = lock.executor
        context.requestQueue.sendCommand(true, io) { response ->
            logiResponse = response
            lock.release()
        }
        try {
            lock.await()
        } catch (e: LockTimeoutException) {
            // A timeout or interrupt becomes a ChatException with code 800502, which
            // refreshSession sends to the API path.
            throw ChatException("Timed out on receiving new session key.", 800502)
        } catch (e: InterruptedException) {
            throw ChatException("Interrupted on receiving new session key.", 800502)
        } finally {
            // The lock's executor is shut down on every exit from the wait, both success and
            // failure.
            executor.shutdown()
        }
        Logger.debug("logiResponse : $logiResponse")
        (logiResponse as? LogiResponse)?.let {
            return when (it) {
                is LoginCommand -> {
                    it.loginInfo.let { info ->
                        val key = info.sessionKey
                        if (key == null) {
                            // A LoginCommand without a session key counts as no key, and the
                            // caller treats that as failure.
                            null
                        } else {
                            AppServices(key, 0, info.services.asList())
                        }
                    }
                }
                is ErrorCommandResponse -> {
                    val e = it.error
                    Logger.debug("received error in LOGI response. $e")
                    // Error responses are rethrown so that refreshSession can route expired or
                    // revoked codes back to the retry loop.
                    throw e
                }
            }
        }
        // Reached when the response is null or not a LogiResponse.
        throw ChatException("Didn't receive any response on session key.", 800502)
    }

    /**
     * Waits up to 60 on a TimeoutLock and then throws in every case. A timeout, or falling
     * through, gives code 800500, and any other exception from the wait gives 800502.
     */
    private fun fetchNewToken(): Nothing {
        val timeout = 60L
        val lock = TimeoutLock("au-ft", TimeoutDuration(timeout))
        val executor = lock.executor

        Logger.debug("request for new token")
        request.sessionManager?.let { Logger.debug("fetchNewToken") }
        try {
            Logger.debug("waiting for new token")
            lock.await()
        } catch (e: LockTimeoutException) {
            throw ChatException("Timeout on getting new token.", 800500)
        } catch (e: Exception) {
            throw ChatException("Interrupted on getting new token.", 800502)
        } finally {
            executor.shutdown()
        }

        Logger.debug("fetch token success : false")
        val tag = LogTag.DEFAULT
        if (Logger.isEnabled(LogLevel.INTERNAL)) {
            Logger.log(tag.tag(), LogLevel.INTERNAL, "token : null")
        }
        throw ChatException("Failed to get access token.", 800500)
    }
}
