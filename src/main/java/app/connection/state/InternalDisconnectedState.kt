/*
 * Models a disconnect made inside the session, waiting for a cue to connect again. If delayedData
 * has not expired, a network return or a passive close goes back to DelayedCommandState with the
 * same command; otherwise it goes to ReconnectingState. Message, refresh and logout requests move
 * to ConnectingState, ReconnectingState and LogoutState. When bypass is set, leaving this state
 * sets the state to bypass instead.
 */
package app.connection.state

import app.command.ReceivedCommand
import app.command.SessionCommand
import app.delay.DelayedData
import app.handler.Callback
import app.handler.DisconnectHandler
import app.log.Logger
import app.net.socket.DisconnectReason
import app.net.socket.SocketContext

internal class InternalDisconnectedState(
    val bypass: SessionState? = null,
    val delayedData: DelayedData? = null
) : SessionState {
    override fun getName(): String = javaClass.simpleName

    override fun onNetworkChanged(context: SocketContext, isNetworkAvailable: Boolean) {
        super.onNetworkChanged(context, isNetworkAvailable)
        // Acts only when the network is back and the client is active; any other combination
        // leaves the state unchanged.
        if (isNetworkAvailable && context.client.active) {
            Logger.dev("delayedData: $delayedData, expired: ${delayedData?.isExpired()}")
            delayedData?.let {
                if (!it.isExpired()) {
                    context.state = DelayedCommandState(it.command)
                    return
                }
            }

            // Reached when delayedData is null or has expired; shouldNetworkCheck is true only in
            // the expired case.
            context.state = ReconnectingState(
                isPassiveClosed = false,
                shouldNetworkCheck = delayedData != null
            )
        }
    }

    override fun onEnter(context: SocketContext) {
        super.onEnter(context)
        context.stop()
    }

    override fun onExit(context: SocketContext) {
        super.onExit(context)
        // Whatever state triggered the exit, a non-null bypass is assigned as the state from
        // within onExit.
        bypass?.let {
            Logger.dev("Bypassing InternalDisconnectedState to $it")
            context.state = it
        }
    }

    override fun onLoggedOut(context: SocketContext) {
        super.onLoggedOut(context)
        // Unlike most states here, a logged-out signal restarts the socket.
        context.socket.startSocket()
    }

    override fun onMessage(context: SocketContext, callback: Callback?) {
        super.onMessage(context, callback)
        context.state = ConnectingState(callback = callback, allowReconnect = true)
    }

    override fun onCommand(context: SocketContext, command: SessionCommand) {
        super.onCommand(context, command)
    }

    override fun onCommandReceived(context: SocketContext, command: ReceivedCommand) {
        super.onCommandReceived(context, command)
    }

    override fun onLogout(context: SocketContext, logoutReason: DisconnectReason, handler: DisconnectHandler) {
        Logger.i("[${javaClass.simpleName}] disconnect(reason: $logoutReason, handler: $handler)")
        context.state = LogoutState(logoutReason)
        context.postAction { handler.invoke() }
    }

    override fun onPassiveClose(context: SocketContext) {
        super.onPassiveClose(context)
        Logger.dev("delayedData: $delayedData, expired: ${delayedData?.isExpired()}")
        // Comparing to false is true only for non-null, unexpired data; null data and expired data
        // both take the else branch.
        if (delayedData?.isExpired() == false) {
            context.state = DelayedCommandState(delayedData.command)
        } else {
            context.state = ReconnectingState(
                isPassiveClosed = true,
                shouldNetworkCheck = delayedData != null
            )
        }
    }

    override fun onRefresh(context: SocketContext) {
        super.onRefresh(context)
        // A refresh skips the delay and network checks and reconnects straight away.
        context.state = ReconnectingState(isPassiveClosed = true, shouldNetworkCheck = false)
    }

    override fun toString(): String = "InternalDisconnectedState(bypass=$bypass)"
}
