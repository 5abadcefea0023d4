/*
 * Models a session being logged out for a given reason. Entering calls context.stop(). Leaving
 * posts a SocketCloseTask and resets the state to InitializedState. A further logout only posts
 * its handler.
 */
package app.connection.state

import app.command.ReceivedCommand
import app.handler.DisconnectHandler
import app.log.Logger
import app.net.socket.DisconnectReason
import app.net.socket.SocketCloseTask
import app.net.socket.SocketContext

internal data class LogoutState(val reason: DisconnectReason) : SessionState {
    override fun getName(): String = javaClass.simpleName

    override fun onEnter(context: SocketContext) {
        super.onEnter(context)
        context.stop()
    }

    override fun onExit(context: SocketContext) {
        super.onExit(context)
        // The close task is posted to the client handler before the reset to InitializedState.
        context.client.handler.post(SocketCloseTask(context, 1))
        context.state = InitializedState
    }

    override fun onCommandReceived(context: SocketContext, command: ReceivedCommand) {
        super.onCommandReceived(context, command)
    }

    override fun onLogout(context: SocketContext, logoutReason: DisconnectReason, handler: DisconnectHandler) {
        Logger.i("[${javaClass.simpleName}] disconnect(reason: $logoutReason, handler: $handler)")
        // A second logout does not replace the reason already held.
        context.postAction { handler.invoke() }
    }
}
