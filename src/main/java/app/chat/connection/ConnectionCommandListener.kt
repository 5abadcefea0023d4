/*
 * Routes each incoming command to the parts of the connection manager that handle it. While a web
 * socket exists, socket and ack commands are wrapped in DispatchTask objects and passed to I_2.m
 * with that socket's command queue. A connected command updates the session state. Session and
 * user commands then go to the session manager, and login commands go to the auth client's event
 * dispatcher. Every command ends at CommandDispatcher.dispatch with the event logger.
 */
package app.chat.connection

import app.network.commands.Command
import app.network.commands.CommandListener
import app.socket.commands.AckCommand
import app.socket.commands.ConnectedCommand
import app.socket.commands.LoginCommand
import app.socket.commands.SessionCommand
import app.socket.commands.SocketCommand
import app.socket.commands.UserCommand
import app.events.DispatchTask
import androidx.room.I_2
import app.dispatch.CommandDispatcher

internal class ConnectionCommandListener(val client: ConnectionManager) : CommandListener {

    override fun handleCommand(command: Command) {
        val manager = client

        if (command is SocketCommand) {
            val webSocket = manager.webSocket
            // With no socket, the command skips this step but still reaches the checks below.
            if (webSocket != null) {
                I_2.m(webSocket.commandQueue, DispatchTask(10, webSocket, command))
            }
        } else if (command is AckCommand) {
            val webSocket = manager.webSocket
            if (webSocket != null) {
                I_2.m(webSocket.commandQueue, DispatchTask(11, webSocket, command))
            }
        } else if (command is ConnectedCommand) {
            manager.sessionState.update(command)
        }

        // This second chain runs independently of the first, so one command can be handled in
        // both.
        val authClient = manager.authClient
        val sessionManager = authClient.sessionManager

        if (command is SessionCommand) {
            sessionManager.onCommand(command)
        } else if (command is UserCommand) {
            sessionManager.onCommand(command)
        } else if (command is LoginCommand) {
            authClient.getEventDispatcher().dispatch(command)
        }

        CommandDispatcher.dispatch(authClient.eventLogger, command, false, 4)
    }
}
