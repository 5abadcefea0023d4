/*
 * Models the connected session: entering it calls context.stop(), and a message request starts a
 * ConnectingState that allows reconnecting. A logout switches to LogoutState and then posts the
 * disconnect handler through the context. The remaining callbacks only defer to the SessionState
 * defaults.
 */
package app.connection.state

import app.command.ReceivedCommand
import app.command.SessionCommand
import app.handler.Callback
import app.handler.DisconnectHandler
import app.log.Logger
import app.net.socket.DisconnectReason
import app.net.socket.SocketContext

internal class ConnectedState : SessionState {
    override fun getName(): String = javaClass.simpleName

    override fun onEnter(context: SocketContext) {
        super.onEnter(context)
        context.stop()
    }

    override fun onLoggedOut(context: SocketContext) {
        super.onLoggedOut(context)
    }

    override fun onMessage(context: SocketContext, callback: Callback?) {
        super.onMessage(context, callback)
        // allowReconnect is true here, unlike the first connect from InitializedState.
        context.state = ConnectingState(callback = callback, allowReconnect = true)
    }

    override fun onCommand(context: SocketContext, command: SessionCommand) {
        super.onCommand(context, command)
    }

    override fun onCommandReceived(context: SocketContext, command: ReceivedCommand) {
        super.onCommandReceived(context, command)
    }

    override fun onBackgrounded(context: SocketContext) {
        super.onBackgrounded(context)
    }

    override fun onLogout(context: SocketContext, logoutReason: DisconnectReason, handler: DisconnectHandler) {
        Logger.i("[${javaClass.simpleName}] disconnect(reason: $logoutReason, handler: $handler)")
        // The state is switched before the handler is given to postAction, so the logout
        // transition is already made when that call is reached.
        context.state = LogoutState(logoutReason)
        context.postAction { handler.invoke() }
    }
}
