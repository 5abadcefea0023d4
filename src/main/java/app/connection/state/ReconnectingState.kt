/*
 * Runs the reconnect phase of the session state machine: entering resets the attempt counter and
 * arms a timer that runs a ReconnectTask, and each failure path goes through connectionFailed,
 * which either counts a try and schedules the next one or gives up. Giving up moves the context to
 * LogoutState or InternalDisconnectedState. Callers queued through queueMessage are collected in
 * one list and told the outcome through AppSupportUtils.flushConnectHandlers. They get the user on
 * a LoginCommand, or an error from notifyFailure. The attempt count feeds both the backoff delay
 * and the retry limit, so every path that resets it restarts the backoff at zero delay.
 */
package app.connection.state

import androidx.glance.appwidget.protobuf.j0_2
import app.net.socket.DisconnectReason
import app.net.socket.InitRunnable
import app.widget2.AppSupportUtils
import com.google.crypto.tink.shaded.protobuf.T_2
import commands.Command
import commands.LoginCommand
import commands.LoginFailureCommand
import commands.SessionCommand
import errors.ErrorCodes
import exceptions.SdkException
import exceptions.SdkFailure
import logging.LogLevel
import logging.Logger
import retry.SectionLoader
import app.chat.connection.DnsResult
import java.util.Timer
import kotlin.math.min

internal class ReconnectingState(
    private val lazyCallAllowed: Boolean,
    internal val isDelayed: Boolean,
) : SessionState {
    override val name: String
        get() = ReconnectingState::class.java.simpleName

    /**
     * Failed tries since the last reset. It is raised only in connectionFailed and set back to 0
     * on enter, queueMessage, onNetworkChanged and onConnected.
     */
    private var reconnectAttempts = 0

    /**
     * Holds the one pending reconnect timer; scheduleReconnect cancels it before making a new one,
     * so at most one task stays armed from here.
     */
    private var reconnectTimer: Timer? = null
    /**
     * Callers waiting for the reconnect outcome; each one receives a user or an exception.
     */
    private val callbacks = ArrayList<(Any?, SdkException?) -> Unit>()

    override fun enter(context: InitRunnable, canReuseTransport: Boolean) {
        super.enter(context, canReuseTransport)
        // The reset makes the first try run with zero delay (see scheduleReconnect).
        reconnectAttempts = 0
        scheduleReconnect(context)
    }

    override fun exit(context: InitRunnable) {
        super.exit(context)
        // Cancel before dropping the reference, or a scheduled ReconnectTask could still fire
        // after this state is left.
        reconnectTimer?.cancel()
        reconnectTimer = null
    }

    override fun onFrameQueued(context: InitRunnable, result: DnsResult?) {
        super.onFrameQueued(context, result)
        context.connectionManager.onDnsResult(result)
    }

    override fun onReconnectTimerStart(context: InitRunnable) {
        super.onReconnectTimerStart(context)
        context.sessionContext.pendingRequestMap.broadcast { }
        scheduleReconnect(context)
        Logger.log(LogLevel.CONNECTION, "reconnect timer start(delay: ${j0_2.E(context.reconnectDelay())})")
        context.startReconnectTimer(context.reconnectDelay())
    }

    override fun onStop(context: InitRunnable) {
        super.onStop(context)
        reconnectTimer?.cancel()
        context.stopStateTimer()
    }

    override fun onBackground(context: InitRunnable) {
        super.onBackground(context)
        Logger.debug("useCache: true, currentUser: ${context.sessionContext.currentUser}")
        context.connectionManager.onBackground()
        // The state is switched before callers are notified, so they observe the disconnected
        // state; the user is passed only if the exception code is not a session error.
        context.setState(InternalDisconnectedState(null, null))
        notifyFailure(context, SdkFailure("Moved to background when in ReconnectingState.", 1), false)
    }

    override fun onForeground(context: InitRunnable) {
        super.onForeground(context)
    }

    override fun queueMessage(context: InitRunnable, callback: (Any?, SdkException?) -> Unit) {
        super.queueMessage(context, callback)
        callbacks.add(callback)
        // A new waiter restarts the backoff, so a reconnect is tried at once rather than after the
        // current delay.
        reconnectAttempts = 0
        scheduleReconnect(context)
    }

    override fun handleCommand(context: InitRunnable, command: Command) {
        super.handleCommand(context, command)
        context.connectionManager.onCommand(command)
        when (command) {
            is LoginCommand -> {
                // On a successful login the state moves to LoginState first, then every queued
                // callback gets the logged-in user and no error.
                context.setState(LoginState(command))
                // Let every registered handler know
                context.sessionContext.pendingRequestMap.broadcast { T_2.v(channelPool) }
                AppSupportUtils.flushConnectHandlers(
                    callbacks,
                    context,
                    command.payload.user,
                    null
                )
            }
            is LoginFailureCommand -> {
                val code = command.exception.code
                // For the listed codes and any session error there is no retry: the socket and
                // state timer are stopped and the command handler takes over. Any other code
                // counts as one failed try.
                when {
                    (code == 400302 || code == 400309 || ErrorCodes.isSessionError(code)) -> {
                        context.disconnectWebSocket()
                        context.stopStateTimer()
                        context.commandHandler.handleSessionError(command.exception.code)
                    }
                    else -> {
                        connectionFailed(context, command.exception)
                    }
                }
            }
        }
    }

    override fun sendCommand(context: InitRunnable, command: SessionCommand) {
        super.sendCommand(context, command)
        // A command sent while reconnecting is failed right away and kept inside a
        // DelayedCommandState handed to the new InternalDisconnectedState.
        val failedCommand = command.createFailure(command.failureReason)
        context.connectionManager.onFailure(failedCommand)
        context.setState(InternalDisconnectedState(DelayedCommandState(command), null))
    }

    override fun onNetworkChanged(context: InitRunnable) {
        super.onNetworkChanged(context)
        // A network change restarts the backoff and tries again with zero delay.
        reconnectAttempts = 0
        scheduleReconnect(context)
    }

    override fun connect(context: InitRunnable, canReuseTransport: Boolean) {
        super.connect(context, canReuseTransport)
    }

    override fun disconnect(context: InitRunnable, logoutReason: DisconnectReason, handler: () -> Unit) {
        Logger.info("[$name] disconnect(reason: $logoutReason, handler: $handler)")
        context.disconnectWebSocket()
        context.stopStateTimer()
        // A revoked token goes through connectionFailed with a DisconnectCallback, which forces
        // the give-up branch and a LogoutState. Any other reason logs out directly, and callers
        // get no user.
        if (logoutReason == DisconnectReason.SESSION_TOKEN_REVOKED) {
            connectionFailed(
                context,
                SdkFailure(400310, "Session had been revoked. Revoked when trying to reconnect.", null),
                DisconnectCallback(DisconnectReason.SESSION_TOKEN_REVOKED)
            )
        } else {
            context.setState(LogoutState(logoutReason))
            notifyFailure(context, SdkFailure("disconnect() called when in ReconnectingState.", 1), true)
        }
        // The caller's handler runs through the context after the state change, on both branches.
        context.invoke { handler() }
    }

    override fun onWebSocketClosed(context: InitRunnable, state: Int) {
        super.onWebSocketClosed(context, state)
        connectionFailed(context, SdkFailure("onWebSocketClosedUnexpectedly() called when in ReconnectingState.", 3))
    }

    override fun onWebSocketFailed(context: InitRunnable, result: DnsResult?, e: SdkException) {
        super.onWebSocketFailed(context, result, e)
        connectionFailed(
            context,
            when (result) {
                // The failure code differs by DNS result: 2 after the fallback DNS failed, 3
                // otherwise.
                DnsResult.FAILED_AFTER_FALLBACK_DNS -> SdkFailure("onWebSocketFailedUnexpectedly() called when in ReconnectingState by \'$e\'", 2)
                else -> SdkFailure("onWebSocketFailedUnexpectedly() called when in ReconnectingState by \'$e\'", 3)
            }
        )
    }

    override fun onTimeout(context: InitRunnable) {
        super.onTimeout(context)
        connectionFailed(context, SdkException("WebSocket Connection failure [TIMEOUT]", 800190))
    }

    override fun onConnected(context: InitRunnable) {
        super.onConnected(context)
        context.connectionManager.onConnected()
        // A connection resets the count and stops any pending retry timer.
        reconnectAttempts = 0
        reconnectTimer?.cancel()
    }

    override fun onConnectError(context: InitRunnable, e: SdkException) {
        super.onConnectError(context, e)
        // Passing StopRetry makes connectionFailed skip retrying whatever the attempt count is.
        connectionFailed(context, e, StopRetry)
    }

    override fun toString(): String {
        return "${ReconnectingState::class.java.simpleName}(lazyCallAllowed=$lazyCallAllowed,isDelayed=$isDelayed)"
    }

    /**
     * Stops the socket and state timer, then counts the try; any non-null stopRetry skips
     * retrying. Example: retryCount 3 retries after failures 1 and 2 and gives up on the third.
     */
    fun connectionFailed(context: InitRunnable, e: SdkException, stopRetry: SectionLoader? = null) {
        Logger.debug("onConnectionFailed(stopRetry: $stopRetry")
        context.connectionManager.onFailure(e)
        context.disconnectWebSocket()
        context.stopStateTimer()

        // A retryCount of -1 means no limit, through Integer.MAX_VALUE.
        val maxTries = context.sessionContext.reconnectPolicy.retryCount.let {
            if (it == -1) Integer.MAX_VALUE else it
        }
        reconnectAttempts++
        if (reconnectAttempts < maxTries && stopRetry == null) {
            notifyFailure(context, e, false)
            scheduleReconnect(context)
        } else {
            // Move into other SessionState ...
            val logout: Boolean = stopRetry is DisconnectCallback
            context.setState(
                if (logout) LogoutState((stopRetry as DisconnectCallback).reason) else InternalDisconnectedState(null, null)
            )
            // The pending requests are broadcast to only when giving up, after the new state is
            // set.
            context.sessionContext.pendingRequestMap.broadcast { }
            notifyFailure(context, e, logout)
        }
    }

    /**
     * A session-error code, code 400302 or a logout clears the user handed to callbacks (null).
     * Any other error keeps the current user beside the exception.
     */
    fun notifyFailure(context: InitRunnable, e: SdkException, logout: Boolean) {
        val sessionContext = context.sessionContext
        Logger.debug("useCache: true, currentUser: ${sessionContext.currentUser}, exception: $e, logout: $logout")
        when {
            (ErrorCodes.isSessionError(e.code)) || (e.code == 400302) || (logout) -> {
                AppSupportUtils.flushConnectHandlers(
                    callbacks,
                    context,
                    null,
                    e
                )
            }
            else -> {
                AppSupportUtils.flushConnectHandlers(
                    callbacks,
                    context,
                    sessionContext.currentUser,
                    e
                )
            }
        }
    }

    fun scheduleReconnect(context: InitRunnable) {
        val reconnectConfig = context.sessionContext.reconnectPolicy
        // Delay in ms is min(attempts 0 ? 0 : maxInterval, attempts*increment + interval) * 1000.
        // With interval 3, increment 2, maxInterval 10: attempt 0 gives 0, attempt 2 gives min(10,
        // 7) = 7000, attempt 5 gives min(10, 13) = 10000.
        val delay = min(
            if (reconnectAttempts == 0) 0f else reconnectConfig.maxInterval.toFloat(),
            (reconnectAttempts * reconnectConfig.increment + reconnectConfig.interval).toFloat()
        ) * 1000

        Logger.verbose("tryReconnect delay: $delay, isDelayed: $isDelayed")

        // Replacing the timer cancels the earlier task, so repeated calls keep only the latest
        // delay.
        reconnectTimer?.cancel()
        reconnectTimer = Timer().apply {
            schedule(
                ReconnectTask(delay, context, this@ReconnectingState),
                delay.toLong()
            )
        }
    }
}
