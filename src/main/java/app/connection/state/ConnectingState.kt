/*
 * Drives the connection while a WebSocket is being opened and a login reply is awaited. onEnter
 * opens the socket and starts a connect timer. A LoginCommand moves the state to LoginState and
 * passes the logged-in user to the queued callbacks. Failures, timeouts, unexpected closes and
 * backgrounding all go through logoutOrGetUserFromCache, which first tries restoreUserFromCache to
 * rebuild the user, app info and connection config from the local cache store that LoginState
 * writes. The handlers list collects callbacks from the constructor and onMessage and is flushed
 * once the attempt resolves to login, failure or logout; reconnectPending decides whether a
 * disconnect schedules a ReconnectingState.
 */
package app.connection.state

import app.cache.PreferenceFile
import app.callbacks.Callback
import app.chat.connection.DnsResult
import app.channel.handler.ChannelHandler
import app.connection.command.ConnectionCommand
import app.connection.command.ConnectionEvent
import app.connection.command.ErrorCommand
import app.connection.command.LoginCommand
import app.exceptions.ChatException
import app.exceptions.ConnectionException
import app.hooks.Hashing
import app.log.LogLevel
import app.log.Logger2
import app.net.socket.ConnectionConfig
import app.net.socket.ConnectionContext
import app.net.socket.ConnectionTask
import app.net.socket.DisconnectReason
import app.prefs.AppPreferences
import app.widget2.AppSupportUtils
import app.util.ErrorCodeUtils
import auth2.ChannelTokenConfig
import androidx.glance.appwidget.protobuf.j0_2
import com.google.crypto.tink.shaded.protobuf.T_2
import com.google.gson.JsonParser

/**
 * allowReconnect only gates whether onStart, onPassiveClose and onRefresh may set
 * reconnectPending; it is never changed after construction.
 */
internal class ConnectingState(callback: Callback?, private val allowReconnect: Boolean) : SessionState {
	/**
	 * Starts false and is never cleared in this class; logoutOrGetUserFromCache needs it before
	 * scheduling a ReconnectingState on the non-cached path.
	 */
	private var reconnectPending: Boolean = false
	/**
	 * listOfNotNull leaves the list empty when the constructor callback is null; onMessage appends
	 * later callbacks in arrival order.
	 */
	private val handlers: ArrayList<Callback> = ArrayList(listOfNotNull(callback))

	override fun getName(): String {
		return ConnectingState::class.java.simpleName
	}

	override fun onStart(context: ConnectionContext, delayed: Boolean) {
		Hashing.onStart(this, context, delayed)
		if (allowReconnect) {
			reconnectPending = true
		}
	}

	override fun onStop(context: ConnectionContext) {
		Hashing.onStop(this, context)
	}

	override fun onDisconnectRequest(context: ConnectionContext, disconnectReason: DnsResult) {
		Hashing.onDisconnectRequest(this, context)
		// The DnsResult is queued on the sink as a frame; this handler does not change state.
		context.getSink().queueFrame(disconnectReason)
	}

	override fun onSessionError(context: ConnectionContext, exception: ChatException) {
		Hashing.onSessionError(this, context, exception)
	}

	override fun onLoggedOut(context: ConnectionContext) {
		Hashing.onLoggedOut(this, context)
	}

	override fun onCommand(context: ConnectionContext, command: ConnectionCommand) {
		Hashing.onCommand(this, context, command)
		// Whether or not the cache restore succeeds, the command ends up wrapped in
		// DelayedCommandState inside InternalDisconnectedState.
		val exception = command.toException(command.body)
		context.getSink().setLastError(exception)
		val restored = restoreUserFromCache(context, exception)
		if (restored) {
			// serverCertificate was just replaced by restoreUserFromCache, so callbacks receive
			// the cached user together with the error.
			AppSupportUtils.flushConnectHandlers(handlers, context, context.getSession().serverCertificate, exception)
			Logger2.d("change to BusyState. fetched user from cache")
		} else {
			AppSupportUtils.flushConnectHandlers(handlers, context, null, exception)
		}
		context.transitionTo(toState = InternalDisconnectedState(DelayedCommandState(command), null))
	}

	override fun onEnter(context: ConnectionContext) {
		Hashing.onEnter(this, context)

		// If URL lookup, socket setup or the connect call throws ChatException, the failure takes
		// the cache-or-logout path and the timer is never started.
		try {
			val url = context.getConnectInfo().getUrl()
			context.getSink().initSocket(url, false)
			context.connectWebSocket()
		} catch (ss1: ChatException) {
			logoutOrGetUserFromCache(context, DisconnectReason.LOGI_EXCEPTION, ss1, false)
			return
		}
		Logger2.log(level = LogLevel.CONNECTION, tag = "connect timer start(delay: ${
			j0_2.E(context.getConnectDelay())
		})")
		// An expiry of this timer arrives as onTimeout.
		context.startConnectTimer(context.getConnectDelay())
	}

	override fun onLogout(context: ConnectionContext, reason: DisconnectReason, handler: () -> Unit) {
		Logger2.i("[${ConnectingState::class.java.simpleName}] disconnect(reason: $reason, handler: $handler)")
		// Always moves to LogoutState with NORMAL, whatever reason was passed; callbacks then get
		// a null user and a ConnectionException with code 1.
		context.transitionTo(toState = LogoutState(DisconnectReason.NORMAL))
		AppSupportUtils.flushConnectHandlers(handlers, context, null, ConnectionException("disconnect() called when in ConnectingState.", 1))
		if (reconnectPending) {
			val brokerInfo = context.getSession().getBrokerInfo()
			val requests = synchronized(brokerInfo.requests) {
				brokerInfo.requests.values.toList()
			}
			for (pending in requests) {
				pending.payload as ChannelHandler
			}
		}
		// The caller's handler runs only after the disconnect completes, wrapped as InvokeHandler
		// kind 1.
		context.deferUntilDisconnected(handler = InvokeHandler(1, action = handler))
	}

	override fun onPassiveClose(context: ConnectionContext) {
		Hashing.onPassiveClose(this, context)
		if (allowReconnect) {
			reconnectPending = true
		}
	}

	override fun onRefresh(context: ConnectionContext) {
		Hashing.onRefresh(this, context)
		if (allowReconnect) {
			reconnectPending = true
			val brokerInfo = context.getSession().getBrokerInfo()
			val requests = synchronized(brokerInfo.requests) {
				brokerInfo.requests.values.toList()
			}

			for (pending in requests) {
				pending.payload as ChannelHandler
			}
		}
	}

	override fun onMessage(context: ConnectionContext, callback: Callback) {
		Hashing.onMessage(this, context, callback)
		// Callbacks registered while connecting are not answered now; they wait for the next
		// flushConnectHandlers.
		handlers.add(callback)
	}

	override fun onWebSocketFailed(context: ConnectionContext, disconnectReason: DnsResult, error: ChatException) {
		Hashing.onWebSocketFailed(this, context, disconnectReason, error)
		// Both branches build the same message; FAILED_AFTER_FALLBACK_DNS gets code 2 and any
		// other DnsResult gets code 3.
		logoutOrGetUserFromCache(
			context,
			DisconnectReason.WEB_SOCKET_NOT_CONNECTED,
			if (disconnectReason == DnsResult.FAILED_AFTER_FALLBACK_DNS) {
				ConnectionException("onWebSocketFailedUnexpectedly() called when in ConnectingState by '$error'", 2)
			} else {
				ConnectionException("onWebSocketFailedUnexpectedly() called when in ConnectingState by '$error'", 3)
			},
			false
		)
	}

	override fun onWebSocketClosed(context: ConnectionContext, closeCode: Int) {
		Hashing.onWebSocketClosed(this, context, closeCode)
		logoutOrGetUserFromCache(
			context,
			DisconnectReason.WEB_SOCKET_NOT_CONNECTED,
			ConnectionException("onWebSocketClosedUnexpectedly() called when in ConnectingState.", 3),
			false
		)
	}

	override fun onTick(context: ConnectionContext) {
		Hashing.onTick(this, context)
		context.tick()
	}

	override fun onTimeout(context: ConnectionContext) {
		Hashing.onTimeout(this, context)
		// The timeout error is recorded here and again inside logoutOrGetUserFromCache.
		val exception = ChatException("WebSocket Connection failure [TIMEOUT]", 800190)
		context.getSink().setLastError(exception)
		logoutOrGetUserFromCache(context, DisconnectReason.LOGI_EXCEPTION, exception, false)
	}

	override fun onNetworkClosed(context: ConnectionContext) {
		Hashing.onNetworkClosed(this, context)
	}

	override fun onBackgrounded(context: ConnectionContext) {
		Hashing.onBackgrounded(this, context)
		// Background tasks stop first, and stayDisconnected is true, so neither path schedules a
		// ReconnectingState.
		context.getSink().stopBackgroundTasks()
		logoutOrGetUserFromCache(
			context,
			DisconnectReason.NORMAL,
			ConnectionException("Moved to background when in ConnectingState.", 1),
			true
		)
	}

	override fun onCommandReceived(context: ConnectionContext, command: ConnectionEvent) {
		Hashing.onCommandReceived(this, context, command)
		// Every received command is recorded; commands other than LoginCommand and ErrorCommand
		// cause nothing more.
		context.getSink().recordCommand(command)
		if (command is LoginCommand) {
			// The transition happens before callbacks are flushed with the user and no error; then
			// a ConnectionTask is dispatched to the broker.
			context.transitionTo(toState = LoginState(command))
			AppSupportUtils.flushConnectHandlers(handlers, context, command.loginInfo.user, null)
			context.getSession().getBrokerInfo().dispatch(ConnectionTask(context, 0))
			if (reconnectPending) {
				val brokerInfo = context.getSession().getBrokerInfo()
				val requests = synchronized(brokerInfo.requests) {
					brokerInfo.requests.values.toList()
				}

				// Requests are copied under the map's lock so the loop does not hold it; a payload
				// that is not a ChannelHandler throws ClassCastException.
				for (pendingRequest in requests) {
					val channel = (pendingRequest.payload as ChannelHandler).channel
					T_2.v(channel)
				}
			}
		} else if (command is ErrorCommand) {
			logoutOrGetUserFromCache(
				context,
				DisconnectReason.LOGI_EXCEPTION,
				command.exception,
				false
			)
		}
	}

	/**
	 * Picks the next state after a failed attempt. With a cached user, callbacks get that user.
	 * The state becomes ConnectedState for EXTERNAL_DISCONNECT, otherwise
	 * InternalDisconnectedState with a ReconnectingState unless stayDisconnected. Without a cache,
	 * a non-recoverable code or 400302 leads to LogoutState. Example: recoverable code, a session
	 * key present, reason WEB_SOCKET_NOT_CONNECTED, stayDisconnected false and reconnectPending
	 * true gives InternalDisconnectedState(ReconnectingState(true, false)). The same case with
	 * reconnectPending false schedules nothing.
	 */
	fun logoutOrGetUserFromCache(context: ConnectionContext, logoutReason: DisconnectReason, exception: ChatException, stayDisconnected: Boolean) {
		Logger2.d("logoutOrGetUserFromCache. logoutReason: $logoutReason, exception: $exception, stayDisconnected: $stayDisconnected")
		val sink = context.getSink()
		val authManager = context.getAuthSessionManager()
		val session = context.getSession()
		sink.setLastError(value = exception)
		val errorCode = exception.code
		val restored = restoreUserFromCache(context, exception)
		if (restored) {
			AppSupportUtils.flushConnectHandlers(
				handlers,
				context,
				session.serverCertificate,
				exception
			)
			// A broker dispatch happens only when the cached user was restored, mirroring the
			// dispatch after a real login.
			session.getBrokerInfo().dispatch(ConnectionTask(context, 0))
			Logger2.d("logoutOrGetUserFromCache. fetched user from cache")
			val sessionState: SessionState
			if (logoutReason == DisconnectReason.EXTERNAL_DISCONNECT) {
				sessionState = ConnectedState()
			} else {
				// The cached path ignores reconnectPending and only checks stayDisconnected.
				val t = if (stayDisconnected) null else ReconnectingState(true, false)
				sessionState = InternalDisconnectedState(t, null)
			}
			context.transitionTo(toState = sessionState)
			return
		}
		Logger2.d("logoutOrGetUserFromCache. errorCode: $errorCode, hasSessionKey: ${
			authManager.hasSession()
		}, shouldCallReconnectEvent: $reconnectPending")
		val nextState: SessionState
		// Uses the same code test as restoreUserFromCache, so codes rejected there end in
		// LogoutState.
		if (ErrorCodeUtils.isNonRecoverable(errorCode) || errorCode == 400302) {
			nextState = LogoutState(logoutReason)
		} else if (authManager.hasSession()) {
			if (logoutReason == DisconnectReason.EXTERNAL_DISCONNECT) {
				nextState = ConnectedState()
			} else {
				val r14 = if (!stayDisconnected && reconnectPending) ReconnectingState(true, false) else null
				nextState = InternalDisconnectedState(r14, null)
			}
		} else {
			nextState = LogoutState(logoutReason)
		}
		// The transition is made before callbacks are flushed with a null user.
		context.transitionTo(toState = nextState)
		AppSupportUtils.flushConnectHandlers(handlers, context, null, exception)
	}

	/**
	 * Returns true only for a recoverable code (not non-recoverable and not 400302) when the
	 * session manager has a cached user. The user is stored before the preferences are read, so it
	 * stays set even if malformed app info JSON makes this return false.
	 */
	private fun restoreUserFromCache(context: ConnectionContext, exception: ChatException): Boolean {
		val code = exception.code
		if (!ErrorCodeUtils.isNonRecoverable(code) && code != 400302) {
			val sessionManager = context.getSessionManager()
			val context2 = sessionManager.getContext()
			Logger2.v("setUserInfoFromCache: useCaching: true")
			val userFromCache = sessionManager.userFromCache()
			if (userFromCache != null) {
				context2.serverCertificate = userFromCache
				val string =
					AppPreferences.getString(
						prefName = PreferenceFile.localCacheStore,
						key = "KEY_CURRENT_APP_INFO"
					)
				// Missing or empty app info is skipped and still counts as restored; these keys
				// are written by LoginState.onEnter.
				if (!string.isNullOrEmpty()) {
					try {
						val json = JsonParser.parseString(string).asJsonObject
						context2.apiClientConfig = ChannelTokenConfig(json)
					} catch (_: Exception) {
						return false
					}
				}
				val string2 =
					AppPreferences.getString(
						prefName = PreferenceFile.localCacheStore,
						key = "KEY_CONNECTION_CONFIG"
					)
				if (!string2.isNullOrEmpty()) {
					// This parse is outside the try, so an exception from it propagates to the
					// caller instead of returning false.
					context2.sessionListener = ConnectionConfig(JsonParser.parseString(string2))
				}
				return true
			}
			return false
		}
		return false
	}

	override fun toString(): String {
		return "${ConnectingState::class.java.simpleName}(handlerSize=${handlers.size},allowReconnecting=$allowReconnect)"
	}
}
