/*
 * Handles the connection right after a LoginCommand arrives. onEnter copies the login payload into
 * the session context and persists the user, a connection config and the app info to the local
 * cache store, which ConnectingState reads back when a later connect fails. It then updates
 * device-token preferences, sends push registration when needed and calls context.finish(). Socket
 * failures, closes and refresh report to the sink and move to InternalDisconnectedState with a
 * ReconnectingState; session errors, network loss and backgrounding disconnect with none.
 * Callbacks arriving here are deferred until the connection is disconnected.
 */
package app.connection.state

import app.cache.PreferenceFile
import app.callbacks.Callback
import app.callbacks.DispatchCallback
import app.chat.connection.DnsResult
import app.connection.command.ConnectionCommand
import app.connection.command.ConnectionEvent
import app.connection.command.LoginCommand
import app.exceptions.ChatException
import app.exceptions.PingPongTimeoutException
import app.hooks.Hashing
import app.log.Logger2
import app.net.socket.ConnectionContext
import app.net.socket.DisconnectReason
import app.prefs.AppPreferences
import app.push.PushRegistration
import app.session2.PushData
import app.session2.PushDeviceInfo
import app.shadow.DispatchTask
import app.stats.ErrorEvent
import app.util.JsonHelper
import com.google.gson.JsonObject

internal class LoginState(private val loginCommand: LoginCommand) : SessionState {
	override fun getName(): String {
		return LoginState::class.java.simpleName
	}

	override fun onStart(context: ConnectionContext, delayed: Boolean) {
		Hashing.onStart(this, context, delayed)
	}

	override fun onStop(context: ConnectionContext) {
		Hashing.onStop(this, context)
	}

	override fun onDisconnectRequest(context: ConnectionContext, disconnectReason: DnsResult) {
		Hashing.onDisconnectRequest(this, context)
	}

	override fun onSessionError(context: ConnectionContext, exception: ChatException) {
		Hashing.onSessionError(this, context, exception)
		val sink = context.getSink()
		// The error event is posted while holding the sink's lock; the move to a disconnected
		// state with no reconnect comes after the lock is released.
		synchronized(sink) {
			Logger2.d("onSessionError")
			sink.postMessage(someEvent = ErrorEvent(null))
		}
		context.transitionTo(InternalDisconnectedState(null, null))
	}

	override fun onLoggedOut(context: ConnectionContext) {
		Hashing.onLoggedOut(this, context)
		context.getSink().resetOnLogout()
	}

	override fun onCommand(context: ConnectionContext, command: ConnectionCommand) {
		Hashing.onCommand(this, context, command)
		context.getSink().also {
			// Reports the command's code with its name and payload, then wraps it in
			// DelayedCommandState as ConnectingState does.
			it.reportError(errorCode = command.code, message = "${command.name}(${command.payload})")
		}
		context.transitionTo(toState = InternalDisconnectedState(DelayedCommandState(command), null))
	}

	override fun onEnter(context: ConnectionContext) {
		Hashing.onEnter(this, context)
		val sessionManager = context.getSessionManager()
		val loginInfo = loginCommand.loginInfo
		val context2 = sessionManager.getContext()
		val channelTokenConfig = loginInfo.channelTokenConfig
		val user = loginInfo.user
		// The user is set before anything is persisted, so the push step later reads it through
		// getServerCertificate.
		context2.serverCertificate = user
		val connectionListener = context2.getSessionListener()
		connectionListener.update(data = loginInfo.json)
		// Existing app info is updated in place from the login JSON; otherwise the login's config
		// becomes it, so appInfo is non-null for the KEY_CURRENT_APP_INFO write.
		var appInfo = context2.getApiClientConfig()
		if (appInfo != null) {
			appInfo.update(data = loginInfo.json)
		} else {
			context2.setApiClientConfig(channelTokenConfig)
			appInfo = channelTokenConfig
		}
		val sessionKey = loginInfo.sessionKey
		// A missing session key is stored as an empty string.
		context2.setSessionKey(sessionKey ?: "")
		val trim = user
			.toJsonObject()
			.toString()
		AppPreferences.putString(prefName = PreferenceFile.localCacheStore, key = "KEY_CURRENT_USER", value = trim)
		val jsonObject = JsonObject()
		// Millisecond values are stored as whole seconds by integer division, e.g. a ping interval
		// of 15000 becomes 15.
		jsonObject.addProperty("ping_interval", connectionListener.getPingInterval() / 1000)
		jsonObject.addProperty("pong_timeout", connectionListener.getPongTimeout() / 1000)
		jsonObject.addProperty("login_ts", connectionListener.getLoginTs())
		jsonObject.addProperty("max_unread_cnt_on_super_group", connectionListener.getMaxUnreadCountOnSuperGroup())
		// A value of 500 is stored as 0, a negative value is kept as is, and any other value is
		// divided by 1000, e.g. 3000 becomes 3.
		jsonObject.addProperty(
			"bc_duration",
			if (connectionListener.getBcDuration() == 500L) 0L else if (connectionListener.getBcDuration() < 0) connectionListener.getBcDuration() else connectionListener.getBcDuration() / 1000
		)
		connectionListener.getReconnect()?.let {jsonObject.add("reconnect", it)}
		jsonObject.addProperty("concurrent_call_limit", connectionListener.getConcurrentCallLimit())
		// Divides by 1000.0f to keep the fraction, e.g. 1500 becomes 1.5.
		jsonObject.addProperty("back_off_delay", connectionListener.getBackOffDelay() / 1000.0f)
		AppPreferences.putString(prefName = PreferenceFile.localCacheStore, key = "KEY_CONNECTION_CONFIG", value = jsonObject.toString())


		AppPreferences.putString(prefName = PreferenceFile.localCacheStore, key = "KEY_CURRENT_APP_INFO", value = appInfo.getJson().toString())
		val loginTs = context2.getSessionListener().getLoginTs()
		// The session timestamp is only ever lowered: with a current value of 2000, a loginTs of
		// 1500 replaces and persists it, while 0 or 2500 leave it alone.
		if (loginTs > 0 && loginTs < context2.getSessionTimestamp()) {
			context2.setSessionTimestamp(loginTs)
			AppPreferences.putLong(prefName = PreferenceFile.localCacheStore, key = "KEY_CHANGELOG_BASE_TS", value = loginTs)
		}

		val pushManager = sessionManager.getPrefsLazy().value
		val loginTs2 = loginInfo.timestamp
		// With this key present, tokens are cleared only when the login timestamp is newer than
		// the last recorded deletion (default 0), and that timestamp is then stored. Without the
		// key, all device info preferences are wiped.
		if (channelTokenConfig.getKeys().contains("sdk_device_token_cache")) {
			val lastDeleted = pushManager.getDeviceInfoStore().getPreferences().getLong(
				"device_token_last_deleted_at",
				0L
			)
			if (loginTs2 > lastDeleted) {
				pushManager.getDeviceInfoStore().clearTokens()
				pushManager.getDeviceInfoStore().getPreferences().edit().putLong(
					"device_token_last_deleted_at",
					loginTs2
				).apply()
			}
		} else {
			val deviceInfoStore = pushManager.getDeviceInfoStore()
			synchronized(deviceInfoStore) {
				deviceInfoStore.getPreferences().edit().clear().apply()
			}
		}

		// Registration is sent only when the stored device info differs from PushDeviceInfo(0) and
		// KEY_PUSH_DATA deserializes to non-null push data.
		val pushDeviceInfo = PushDeviceInfo(0)
		if (pushManager.getDeviceInfo() != pushDeviceInfo) {
			val context3 = pushManager.getContext()
			Logger2.d("updateDevicePushInfo. current: ${pushManager.getDeviceInfo()}, updated: ${pushDeviceInfo}, pushData: ${
				AppPreferences.getString(prefName = PreferenceFile.cacheStore, key = "KEY_PUSH_DATA")
			}")
			val string = AppPreferences.getString(PreferenceFile.cacheStore, "KEY_PUSH_DATA")
			val pushData = string?.let{JsonHelper.gson.fromJson(it, PushData::class.java)}
			if (pushData != null) {
				val serverCertificate = context3.getServerCertificate()
				// The user id is null when the context has no server certificate.
				val pushRegistration = PushRegistration(pushData, pushDeviceInfo, serverCertificate?.getUserId())
				val requestQueue = context3.getRequestQueue()
				val dispatchTask = DispatchCallback(19, pushManager, pushDeviceInfo)
				Hashing.sendPushInfo(requestQueue, pushRegistration, dispatchTask)
			}
		}

		// finish is called only after every cache and push step above has run.
		context.finish()
	}

	override fun onLogout(context: ConnectionContext, reason: DisconnectReason, handler: () -> Unit) {
		Logger2.i("[${LoginState::class.java.simpleName}] disconnect(reason: $reason, handler: $handler)")
		// The caller's reason is passed to LogoutState, whereas ConnectingState always uses
		// NORMAL.
		context.getSink().reportError(errorCode = 0, message = "explicit_disconnect")
		context.transitionTo(toState = LogoutState(logoutReason = reason))
		context.deferUntilDisconnected(handler = InvokeHandler(0, action = handler))
	}

	override fun onPassiveClose(context: ConnectionContext) {
		Hashing.onPassiveClose(this, context)
		context.finish()
	}

	override fun onRefresh(context: ConnectionContext) {
		Hashing.onRefresh(this, context)
		context.transitionTo(toState = InternalDisconnectedState(ReconnectingState(true, false), null))
	}

	override fun onMessage(context: ConnectionContext, callback: Callback) {
		Hashing.onMessage(this, context, callback)
		// The callback is wrapped in a DispatchTask and run only after disconnection.
		context.deferUntilDisconnected(handler = DispatchTask(context, callback))
	}

	override fun onWebSocketFailed(context: ConnectionContext, disconnectReason: DnsResult, error: ChatException) {
		val sink = context.getSink()
		Hashing.onWebSocketFailed(this, context, disconnectReason, error)
		// Ping-pong timeouts report 800120; other errors report 800210 with the cause's message,
		// then the error's message, then a fixed text.
		if (error is PingPongTimeoutException) {
			sink.reportError(errorCode = 800120, message = "ping_pong_timedout")
		} else {
			sink.reportError(errorCode = 800210, message = error.cause?.message ?: error.message ?: "socket_connection_failed")
		}
		// Uses ReconnectingState(false, false), while onRefresh uses (true, false).
		context.transitionTo(toState = InternalDisconnectedState(ReconnectingState(false, false), null))
	}

	override fun onWebSocketClosed(context: ConnectionContext, closeCode: Int) {
		Hashing.onWebSocketClosed(this, context, closeCode)
		context.getSink().reportError(errorCode = 800200, message = closeCode.toString())
		context.transitionTo(toState = InternalDisconnectedState(ReconnectingState(false, false), null))
	}

	override fun onTick(context: ConnectionContext) {
		Hashing.onTick(this, context)
	}

	override fun onTimeout(context: ConnectionContext) {
		Hashing.onTimeout(this, context)
	}

	override fun onNetworkClosed(context: ConnectionContext) {
		Hashing.onNetworkClosed(this, context)
		context.getSink().reportError(errorCode = 800120, message = "network_closed")
		// A closed network disconnects without scheduling a reconnect.
		context.transitionTo(toState = InternalDisconnectedState(null, null))
	}

	override fun onBackgrounded(context: ConnectionContext) {
		Hashing.onBackgrounded(this, context)
		context.getSink().reportError(errorCode = 800200, message = "background")
		context.transitionTo(toState = InternalDisconnectedState(null, null))
	}

	override fun onCommandReceived(context: ConnectionContext, command: ConnectionEvent) {
		Hashing.onCommandReceived(this, context, command)
	}

	override fun toString(): String {
		return "${LoginState::class.java.simpleName}(userId=${loginCommand.loginInfo.user.getUserId()})"
	}
}
