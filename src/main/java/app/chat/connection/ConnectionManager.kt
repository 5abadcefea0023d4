/*
 * Runs a chat client's network traffic: it builds websocket sessions, runs REST requests and
 * socket commands on separate executors, and handles logout. A request enters through send2, which
 * first tries to revive a disconnected socket, then tracks the request id in pendingRequestIds and
 * submits a BackgroundJob to the API pool. sendApiRequest makes the blocking call itself, and on
 * certain session errors it waits for a session refresh and retries. Commands queue on a
 * single-thread executor, so they run in the order they were submitted, and sendFallback moves a
 * failed command to its fallback on the API pool. Logout clears the session key and certificate in
 * the shared SessionContext and drops the socket.
 */
package app.chat.connection

import androidx.room.I_2
import app.net.socket.SocketConfig
import app.net.socket.SocketReconnectTask
import app.net.socket.SocketSession
import app.stats.StatManager
import app.session.SessionManager2
import auth2.SessionContext
import app.session.SessionUpdateResult
import app.session.SessionChanged
import app.session.SessionRefreshError
import app.session.SessionRevoked
import app.task.ErrorResponse
import app.task.Response
import app.task.SuccessResponse
import app.task.NamedExecutor
import app.task.NamedThreadFactory
import app.tasks.BackgroundJob
import app.tasks.CommandCallback
import app.socket.WebSocketClientImpl
import app.connection.state.InternalDisconnectedState
import api.request.ApiClient
import api.request.RequestSender
import api.request.AckHandler
import auth2.AuthClient
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The sessionManager used for session checks is created in init from the context. The
 * userCacheDelegate parameter is a separate SessionManager2 that is only passed on to new sockets.
 */
internal class ConnectionManager constructor(
    val context: SessionContext,
    val requestSender: RequestSender,
    private val webSocketClient: WebSocketClientImpl,
    private val statManager: StatManager,
    val authClient: AuthClient,
    private val userCacheDelegate: SessionManager2
) {
    private val ownerStore: ConnectionStore = ConnectionStore(context)
    /**
     * Both stores are built from the same context; only sessionStore is enabled at construction,
     * and it is marked used by requests that ask for it.
     */
    private val sessionStore: ConnectionStore = ConnectionStore(context)
    private val sessionManager: SessionManager2
    /**
     * The ApiClient is not constructed until getDispatcher is first called by a request or by
     * logout.
     */
    private val dispatcherLazy: Lazy<ApiClient> = lazy { ApiClient(context, requestSender) }
    /**
     * Up to five submitted requests and fallbacks run at the same time; further submissions wait
     * in the pool's unbounded queue.
     */
    private val apiExecutor: ExecutorService = Executors.newFixedThreadPool(5, NamedThreadFactory("rq-at"))
    /**
     * A single thread keeps commands in the order sendCommand queued them.
     */
    private val commandExecutor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory("rq-wt"))
    private val commandScheduler: NamedExecutor = NamedExecutor(Executors.newSingleThreadExecutor(NamedThreadFactory("scm-ce")))

    var isActive: Boolean = true
    /**
     * The copy-on-write set lets ids be added from any calling thread in send2 or sendFallback
     * without locking; adding the same id twice leaves one entry.
     */
    val pendingRequestIds: MutableSet<String> = CopyOnWriteArraySet()
    /**
     * This is null before a socket is assigned and after logout, and reconnectIfDisconnected2 then
     * returns early.
     */
    var webSocket: SocketSession? = null
    private val sessionListener: TabController

    init {
        sessionManager = SessionManager2(context)
        val listener = TabController(this)
        sessionListener = TabController(this)
        sessionStore.setEnabled(true)
        // The session manager's event listener is a different TabController instance from the one
        // handed to sockets through sessionListener.
        sessionManager.eventListener = listener
    }

    /**
     * Builds a socket whose host puts context.appId between a fixed prefix and suffix, with the
     * session key carried in SocketConfig. The result is returned, not stored in webSocket, so
     * callers assign it themselves.
     */
    fun createSocket(userId: String, sessionKey: String): SocketSession {
        val url = StringUtils.concat("wss://ws-", context.appId, ".sendbird.com")
        val config = SocketConfig(sessionKey, url)
        val dbInit = DbInitCallback(statManager)
        return SocketSession(context, userId, webSocketClient, config, dbInit, sessionManager, sessionListener, userCacheDelegate)
    }

    /**
     * Handles logout of a user.
     */
    fun logout() {
        Logger.verbose("handleLogout()")
        context.sessionKey = ""
        context.serverCertificate = null
        // The socket is closed only if one exists; nulling the field afterwards makes later
        // reconnect checks stop early.
        webSocket?.close()
        webSocket = null
        // If no request has been made yet, this first creates the ApiClient and then clears it.
        getDispatcher().clear()
    }

    fun getDispatcher(): ApiClient {
        return dispatcherLazy.value
    }

    /**
     * Checks if the websocket is disconnected and reconnects it if it is.
     */
    fun reconnectIfDisconnected2() {
        Logger.debug("++ reconnectIfDisconnected(), isAvailableWebSocket=" + (sessionManager.getSession()?.config?.items?.contains(ServiceType.Chat) ?: false))
        // A reconnect is considered only when the session config lists the Chat service, a session
        // exists and the local cache is enabled; a null anywhere in the config chain makes the
        // check false.
        if (sessionManager.getSession()?.config?.items?.contains(ServiceType.Chat) == true && sessionManager.hasSession() && context.useLocalCache) {
            val stateMachine = webSocket ?: return
            Logger.debug("reconnectIfDisconnected() state: ${stateMachine.state.get()}")
            // Only a socket in the disconnected state gets a SocketReconnectTask on its own
            // executor; a socket in any other state is left alone.
            if (stateMachine.state.get() is InternalDisconnectedState) {
                I_2.m(stateMachine.executor, SocketReconnectTask(stateMachine, 4))
            }
        }
    }

    /**
     * Sends a request asynchronously on the API executor and returns its [Future].
     */
    fun send2(
        request: ApiRequest,
        requestId: String?
    ): Future<*> {
        Logger.debug("send(request: $request). requestId: $requestId")
        // Every send first checks the socket, so a REST call can restart a dropped connection.
        reconnectIfDisconnected2()
        // A null requestId is allowed: the request still runs but is not tracked.
        if (requestId != null) {
            pendingRequestIds.add(requestId)
            Logger.debug("add requestId: %s", requestId)
        }
        // Returns at once; the caller can wait on or cancel the returned Future.
        return apiExecutor.submit(BackgroundJob(this, request, requestId, 3))
    }

    /**
     * Queues the command on the single-threaded command executor.
     */
    fun sendCommand(
        lazy: Boolean,
        command: BaseCommand,
        handler: AckHandler
    ) {
        Logger.debug("Send: " + command.type + command.payload() + " (lazy: " + lazy + ")")
        // The command runs later on the command thread, so this returns before anything is sent.
        commandExecutor.execute(CommandRunnable(this, lazy, handler, command))
    }

    fun sendApiRequest(request: ApiRequest): Response {
        val isSessionKeyRequired = request.isSessionKeyRequired()
        Logger.verbose("sendApiRequest. isSessionKeyRequired: $isSessionKeyRequired, hasSessionKey: ${sessionManager.hasSession()}")
        // A request without a URL fails locally and never reaches the network.
        if (request.getUrl() == null) {
            val sendbirdLocalException = SendbirdLocalException("Mock internet failure when sending a request. (${request.getUrl()})", null)
            Logger.warn(sendbirdLocalException.message)
            return ErrorResponse(sendbirdLocalException, false)
        }
        if (request.usesSessionStore()) {
            sessionStore.setUsed(true)
        }
        // Refuses a key-requiring request when no session exists, unless the request carries its
        // own Session-Key header and a stored key is also present. For example, a header key with
        // no stored key still fails here.
        if (request.isSessionKeyRequired() && !sessionManager.hasSession() && (request.getHeaders()["Session-Key"] == null || sessionManager.prefsLazy.value.getSessionKey() == null)) {
            val sendbirdLocalException2 = SendbirdLocalException("Can't send a request (${request.getUrl()}) when the user is logged out.", 4)
            Logger.warn(sendbirdLocalException2.message)
            return ErrorResponse(sendbirdLocalException2, false)
        }
        try {
            val dispatcher = getDispatcher()
            val sessionInfo = sessionManager.getSession()
            // The session config's key goes with the request; with no session it is null.
            val jsonObject = dispatcher.client.send(request, sessionInfo?.config?.key)
            return SuccessResponse(jsonObject)
        } catch (e: SendbirdException) {
            Logger.debug("api exception: $e")
            // An error leads to a refresh only when the request both allows refreshing and needs a
            // session key.
            if (!request.shouldRefreshSession() || !request.isSessionKeyRequired()) {
                return ErrorResponse(e, false)
            }
            val code = e.code
            // Only the two listed codes, plus codes accepted by SessionErrorCodes.isRefreshable,
            // start a refresh; any other code returns the original error.
            if (!(code == 400302 || code == 400309 || SessionErrorCodes.isRefreshable(code))) {
                return ErrorResponse(e, false)
            }
            var sessionUpdateResult: SessionUpdateResult? = null
            try {
                // Blocks this thread until the refresh finishes. Any exception thrown while
                // waiting, including interruption, becomes a SessionRefreshError with code 800502.
                sessionUpdateResult = sessionManager.refreshSession(code)?.get()
            } catch (exception: Exception) {
                Logger.verbose("handleSessionRefresh().get() error: $exception")
                val sendbirdException = SendbirdException(800502, exception)
                sessionUpdateResult = SessionRefreshError(sendbirdException)
            }
            Logger.warn("Session key refreshed: $sessionUpdateResult")
            return when (sessionUpdateResult) {
                is SessionChanged -> {
                    Logger.verbose("Session key has been changed. Request api again")
                    // Retries by recursion with the new key; a retry can refresh again if the
                    // server keeps returning a refreshable code.
                    sendApiRequest(request)
                }

                is SessionRefreshError -> ErrorResponse(sessionUpdateResult.error, false)
                is SessionRevoked -> ErrorResponse(sessionUpdateResult.error, false)
                // A refresh that yields no future gives null here, and the original exception is
                // reported.
                null -> ErrorResponse(e, false)
            }
        }
    }

    fun sendFallback(cause: SendbirdException, command: BaseCommand, handler: AckHandler) {
        Logger.debug("sendFallback. command: [${command.type}], fallback: ${command.fallback()}, cause: $cause")
        val fallback = command.fallback()
        // The fallback is used only when the command has one and the cause code is in
        // SessionErrorCodes.codes. Otherwise the handler gets the error at once on the calling
        // thread.
        if (fallback != null && SessionErrorCodes.codes.contains(cause.code)) {
            val requestId = command.requestId
            // The id is tracked the same way as in send2 before the fallback is queued on the API
            // pool.
            pendingRequestIds.add(requestId)
            Logger.debug("add requestId: %s", requestId)
            val runnable = CommandCallback(fallback, handler, cause, this, command, 1)
            I_2.H(apiExecutor, runnable)
        } else {
            handler.onResult(ErrorResponse(cause, false))
        }
    }
}
