/*
 * Holds a session that must wait out the retry delay carried by its command before connecting
 * again. Entering starts a TimerState for the command's retryAfter. Connect and refresh requests
 * that arrive before the timer expires restart it with the remaining delay, and a connect request
 * also posts a ConnectErrorTask with that delay in whole seconds. Once the timer has expired, or
 * if none was set, those requests move on to ConnectingState or ReconnectingState. Network loss or
 * backgrounding hands the command to InternalDisconnectedState with a DelayedData stamped at that
 * moment.
 */
package app.connection.state

import androidx.glance.appwidget.protobuf.j0_2
import app.command.ReceivedCommand
import app.command.SessionCommand
import app.delay.DelayedData
import app.handler.Callback
import app.handler.DisconnectHandler
import app.json.JsonPropertyAdder
import app.log.Logger
import app.net.socket.DisconnectReason
import app.net.socket.SocketContext
import app.reconnect.ReconnectTask
import app.task.ConnectErrorTask
import app.timer.TimerState
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

internal class DelayedCommandState(command: SessionCommand) : SessionState {
    /**
     * Stamped with the construction time; remainingDelay and the expiry checks are read from this
     * record.
     */
    val delayedData = DelayedData(now = System.currentTimeMillis(), command = command)
    /**
     * Null until onEnter calls startTimer; each startTimer call replaces it.
     */
    var retryTimer: TimerState? = null

    override fun getName(): String = javaClass.simpleName

    override fun onEnter(context: SocketContext) {
        super.onEnter(context)
        // retryAfter is given in seconds
        val retryAfter = delayedData.command.retryAfter
        // A retryAfter of 5, for example, starts a 5000 ms timer.
        startTimer(context, TimeUnit.SECONDS.toMillis(retryAfter))
    }

    override fun onMessage(context: SocketContext, callback: Callback?) {
        super.onMessage(context, callback)
        retryTimer?.apply {
            if (!timerExpired) {
                val newRetryAfter = delayedData.remainingDelay()

                // Remaining milliseconds are rounded up to whole seconds for the error, so 1500 ms
                // becomes 2.
                val error = delayedData.command.toException((ceil(newRetryAfter / 1000.0)).toLong())
                Logger.d("[${DelayedCommandState::class.java.simpleName}] connect() called before delay timer expired. newRetryAfter: ${j0_2.E(newRetryAfter)}")
                startTimer(context, newRetryAfter)
                context.postAction(ConnectErrorTask(callback, context, error))
                // Because apply is inline, this return leaves onMessage itself, so the state does
                // not change while the delay is still running.
                return
            }
        }

        context.state = ConnectingState(callback = callback, allowReconnect = true)
    }

    override fun onRefresh(context: SocketContext) {
        super.onRefresh(context)
        retryTimer?.apply {
            if (!timerExpired) {
                val newRetryAfter = delayedData.remainingDelay()
                Logger.d("[${DelayedCommandState::class.java.simpleName}] reconnect() called before delay timer expired. newRetryAfter: ${j0_2.E(newRetryAfter)}")
                startTimer(context, newRetryAfter)
                // Same early exit as in onMessage, but no error is posted for a refresh.
                return
            }
        }

        context.state = ReconnectingState(isPassiveClosed = true, shouldNetworkCheck = true)
    }

    override fun onTick(context: SocketContext) {
        super.onTick(context)
        // The timer is cancelled, but timerExpired is not changed here, and the state stays the
        // same.
        retryTimer?.cancel()
    }

    override fun onNetworkClosed(context: SocketContext) {
        super.onNetworkClosed(context)
        // The new DelayedData uses the current time, not the time this state was created.
        context.state = InternalDisconnectedState(delayedData = DelayedData(System.currentTimeMillis(), delayedData.command))
    }

    override fun onCommandReceived(context: SocketContext, command: ReceivedCommand) {
        super.onCommandReceived(context, command)
    }

    override fun onBackgrounded(context: SocketContext) {
        super.onBackgrounded(context)
        // The socket is disconnected before the state changes, so the next state starts without an
        // open socket.
        context.socket.disconnectSocket()
        context.state = InternalDisconnectedState(delayedData = DelayedData(System.currentTimeMillis(), delayedData.command))
    }

    override fun onLogout(context: SocketContext, logoutReason: DisconnectReason, handler: DisconnectHandler) {
        Logger.i("[${javaClass.simpleName}] disconnect(reason: $logoutReason, handler: $handler)")
        context.state = LogoutState(logoutReason)
        context.postAction { handler.invoke() }
    }

    fun startTimer(context: SocketContext, duration: Long) {
        val retryAfter = duration
        Logger.dev("startTimer: ${j0_2.E(retryAfter)}. current timerExpired=${retryTimer?.timerExpired}")
        val newTimer = TimerState(duration, JsonPropertyAdder(context, 22))

        // The previous timer is cancelled before its reference is replaced, so it does not keep
        // running without a reference.
        retryTimer?.cancel()
        retryTimer = newTimer
        // Rounded up, so a 2500 ms duration posts a ReconnectTask for 3 seconds.
        val timerInSec = ceil(retryAfter / 1000.0).toLong()
        context.client.handler.post(ReconnectTask(timerInSec))
    }

    override fun toString(): String {
        return "${javaClass.simpleName}(delayedData=$delayedData)"
    }
}
