/*
 * Singleton starting state of a session that is not connected. A message request opens a
 * ConnectingState that does not allow reconnecting. A logout only posts the handler and leaves the
 * state unchanged.
 */
package app.connection.state

import app.command.ReceivedCommand
import app.command.SessionCommand
import app.handler.Callback
import app.handler.DisconnectHandler
import app.log.Logger
import app.net.socket.DisconnectReason
import app.net.socket.SocketContext

internal object InitializedState : SessionState {
    override fun getName(): String = javaClass.simpleName

    override fun onEnter(context: SocketContext) {
        super.onEnter(context)
    }

    override fun onLoggedOut(context: SocketContext) {
        super.onLoggedOut(context)
    }

    override fun onMessage(context: SocketContext, callback: Callback?) {
        super.onMessage(context, callback)
        // allowReconnect is false, whereas the ConnectedState, DelayedCommandState and
        // InternalDisconnectedState paths pass true.
        context.state = ConnectingState(callback = callback, allowReconnect = false)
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
        Logger.i("[${javaClass.simpleName}] disconnect(handler: $handler)")
        // No LogoutState is entered here; the handler is posted and the session stays initialized.
        context.postAction { handler.invoke() }
    }

    override fun toString(): String = "InitializedState"
}
