/*
 * Builds one client's runtime. The constructor creates a SessionContext and a SessionManager2
 * router, then lazily builds the API client, WebSocket client, connection manager and stat manager
 * through ComponentFactory, and each of those reads fields back from this instance. Incoming
 * messages go through onMessage to the router, the stat manager and a dispatcher, in that order.
 * connect2 wraps its arguments in a ConnectTask and submits it to the connection manager's
 * executor. getConnectionState maps the current session state to OPEN, CONNECTING or CLOSED, and
 * the client subscribes itself to app-state and network broadcasts while it is being built.
 */
package auth2

import androidx.room.I_2
import app.api.ApiClientLoader
import app.chat.connection.ConnectTask
import app.chat.connection.ConnectionManager
import app.command.ConnectCommand
import app.command.LoginResponseCommand
import app.command.LogoutCommand
import app.command.Message
import app.command.ReconnectCommand
import app.command.UserAuthCommand
import app.common.JsonPropertyAdder
import app.common.PendingRequestMap
import app.connection.state.ConnectedState
import app.connection.state.ConnectingState
import app.connection.state.DelayedCommandState
import app.connection.state.InitializedState
import app.connection.state.InternalDisconnectedState
import app.connection.state.LoginState
import app.connection.state.LogoutState
import app.connection.state.ReconnectingState
import app.diagnostics.DiagnosticsCallback
import app.dispatch.CommandDispatcher
import app.handler.ConnectListener
import app.listener.CommandListener
import app.log.Logger2
import app.net.socket.MessageListener
import app.result.ConnectCallback
import app.session.SessionManager2
import app.stats.StatEvent
import app.stats.StatManager
import app.stats.UploadStatsRequest
import app.ui2.currentNetworkTime
import app.util.Response

class AuthClient internal constructor(
    params: AuthInitParams,
    internal val appStateHandler: ChannelUpdateParams,
    internal val networkMonitor: NetworkStateMonitor,
    requestQueueProvider: DiagnosticsCallback,
    apiClientProvider: DiagnosticsCallback,
    webSocketProvider: DiagnosticsCallback,
) : CommandListener, MessageListener {
    /**
     * Receives every message last in onMessage, together with a flag that marks session-level
     * commands.
     */
    private val eventLogger = CommandDispatcher(0)
    internal val sessionContext: SessionContext

    /**
     * These lazies use Kotlin's default synchronized mode, so each factory runs at most once even
     * when several threads touch it first; ComponentFactory kinds 0 and 2 select the connection
     * manager and the WebSocket client.
     */
    internal val apiClientLazy: Lazy<Any> = lazy(ApiClientLoader(apiClientProvider, this, params))
    internal val requestQueueLazy: Lazy<Any> = lazy(ComponentFactory(0, this))
    internal val webSocketClientLazy: Lazy<Any> = lazy(ComponentFactory(2, this))

    internal val eventRouter: SessionManager2

    /**
     * The one-argument ComponentFactory constructor selects kind 1, which is the StatManager.
     */
    private val eventDispatcherLazy: Lazy<Any> = lazy(ComponentFactory(this))

    /**
     * Returns Unit until AuthSdk.getOrCreate replaces it right after creation.
     */
    internal var cacheFactory: () -> Any = DefaultValueSupplier.unitFactory

    init {

        val context = params.context.applicationContext
        // useLocalCache is true when lifecycle tracking is off or the app is in the foreground;
        // for example, tracking on with state BACKGROUND gives false.
        val sessionContext = SessionContext(
            context = context,
            appId = params.appId,
            networkMonitor = networkMonitor,
            useLocalCache = !appStateHandler.lifecycleTrackingEnabled ||
                    appStateHandler.appState.get() == AppState.FOREGROUND,
            mainSdkInfo = params.mainSdkInfo,
            brokerInfo = PendingRequestMap(1),
        )
        // Both sessionContext and eventRouter must be assigned before getRequestQueue below,
        // because building the connection manager reads them back through its owner.
        this.sessionContext = sessionContext
        this.eventRouter = SessionManager2(params.context, sessionContext, EventBus())

        appStateHandler.broadcaster.subscribe(this)
        // This first access builds the ConnectionManager, which in turn forces the API client, the
        // WebSocket client and the StatManager. It also fills the lateinit requestQueue in
        // SessionContext.
        sessionContext.requestQueue = getRequestQueue()

        getEventDispatcher().appendStat(StatEvent(true, null, currentNetworkTime()))

        networkMonitor.broadcaster.subscribe(this)
        networkMonitor.registerNetworkCallback(context)
        // Passing null makes the monitor query the active network, so the first connected or
        // disconnected broadcast reaches this client, which subscribed just above.
        networkMonitor.updateNetworkState(null)
    }

    override fun onMessage(message: Message) {
        eventRouter.onCommand2(message)
        getEventDispatcher().onCommand(message)

        // Only these five command types are flagged; every other message goes to the dispatcher
        // with false.
        val isHighPriority =
            message is UserAuthCommand ||
                    message is ConnectCommand ||
                    message is LoginResponseCommand ||
                    message is LogoutCommand ||
                    message is ReconnectCommand
        eventLogger.dispatch2(message, isHighPriority)
    }

    /**
     * Synchronized on this client, so concurrent connect calls build and submit their tasks one at
     * a time.
     */
    @Synchronized
    fun connect2(
        userId: String?,
        accessToken: String?,
        connectId: String,
        listener: ConnectCallback?,
        connectListener: ConnectListener?
    ) {
        Logger2.info(">> connect() userId=$userId, apiHost=null, wsHost=null, csmUserId: ${getRequestQueue().currentSession?.userId}")

        // A cached user is loaded only when the current session has no user id; if the session
        // already has a user, the task gets null.
        val user = if (getRequestQueue().currentSession?.userId != null) null else eventRouter.userFromCache()
        val requestQueue = getRequestQueue()
        val executor = requestQueue.taskExecutor
        val task = ConnectTask(
            requestQueue,
            connectId,
            userId,
            user,
            JsonPropertyAdder(listener, 5),
            accessToken,
            connectListener,
        )
        // Scheduling failures are ignored.
        try {
            if (I_2.v(executor)) {
                executor.submit(task)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Only LoginState counts as OPEN; a missing session or a missing state is reported as CLOSED,
     * like the other listed states.
     */
    fun getConnectionState(): ConnectionState = when (getRequestQueue().currentSession?.stateRef?.get()) {
        is LoginState -> ConnectionState.OPEN
        is ReconnectingState, is ConnectingState -> ConnectionState.CONNECTING
        is InitializedState, is DelayedCommandState, is InternalDisconnectedState, is ConnectedState, is LogoutState, null -> ConnectionState.CLOSED
    }

    /**
     * The cast holds because requestQueueLazy is built by ComponentFactory kind 0, which returns a
     * ConnectionManager.
     */
    internal fun getRequestQueue(): ConnectionManager =
        requestQueueLazy.value as ConnectionManager

    internal fun getEventDispatcher(): StatManager = eventDispatcherLazy.value as StatManager

    /**
     * This is handed to StatManager as a function reference, so the request queue is not touched
     * while the stat manager is being built inside the connection manager's own construction. It
     * is resolved only when an upload is sent.
     */
    internal fun sendStat(request: UploadStatsRequest): Response<*> = getRequestQueue().send(request)
}
