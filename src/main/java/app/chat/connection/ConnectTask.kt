/*
 * Runs the connect step for a user, choosing one of three cases from the web socket the manager
 * already holds. With no socket, it clears stored data when the cached user is missing or differs,
 * then creates and connects a new socket. With a socket for the same user, it refreshes the socket
 * config and reconnects. With a socket for another user, it hands a ConnectLambda to the socket's
 * command queue, and that lambda replaces the socket. The result reaches handler through
 * ConnectResultHandler in each case.
 */
package app.chat.connection

import app.json.JsonPropertyAdder
import app.core.AppPreferences
import app.core.ResultCallback
import app.net.socket.DisconnectReason
import app.net.socket.SocketConfig
import app.net.socket.WebSocketClient
import app.session2.AuthUser
import app.sendbird.cache.SendbirdPreferences
import app.tasks.BackgroundJob
import androidx.room.I_2
import app.logging.Logger2
import java.util.concurrent.Callable

internal class ConnectTask(
    val client: ConnectionManager,
    val connectId: String,
    val userId: String,
    val cachedUser: AuthUser?,
    val clearCallback: JsonPropertyAdder,
    val accessToken: String,
    val handler: ResultCallback,
) : Callable<Unit> {

    override fun call() {
        val context = client.context

        AppPreferences.getString(SendbirdPreferences.shared, "KEY_CURRENT_API_HOST")

        // The REST base URL is set from the app id on every call, before any socket branch runs.
        client.requestSender.setBaseUrl("https://api-" + context.appId + ".sendbird.com")

        var webSocket: WebSocketClient? = client.webSocket

        Logger2.debug("[" + connectId + "] SendbirdChatMain connect with " + userId)

        if (webSocket == null) {
            Logger2.debug("[" + connectId + "] No connected user")

            // A missing cache counts as a different user, so data is also cleared when nothing was
            // cached.
            if (cachedUser == null || cachedUser.userId != userId) {
                Logger2.debug("[" + connectId + "] Had different user cache saved. clearing data")
                client.logout()
                clearCallback()
            }

            // The new socket is stored on the manager, so a later call of this task takes one of
            // the existing-socket branches.
            webSocket = client.createSocket(userId, accessToken).apply {
                client.webSocket = this
                connect(connectId, ConnectResultHandler(handler, 0))
            }

        } else if (webSocket.userId == userId) {
            Logger2.debug("[" + connectId + "] Connect with same user " + userId)
            val config =
                SocketConfig(accessToken, "wss://ws-" + context.appId + ".sendbird.com")
            // The config is replaced only when it is not equal to one built from the new token and
            // the app's socket host.
            if (webSocket.config != config) {
                webSocket.config = config
            }
            webSocket.connect(connectId, ConnectResultHandler(handler, 1))
        } else if (webSocket.userId != userId) {
            Logger2.debug("[" + connectId + "] Connect with different user " + webSocket.userId + ", " + userId)

            // The other user's socket is passed inside a BackgroundJob with
            // DisconnectReason.NORMAL and a ConnectLambda, which disconnects it and connects the
            // new user; get is called on the result when it is not null.
            I_2.H(
                webSocket.commandQueue,
                BackgroundJob(
                    webSocket,
                    DisconnectReason.NORMAL,
                    ConnectLambda(
                        webSocket,
                        client,
                        userId,
                        accessToken,
                        connectId,
                        handler
                    ),
                    6
                )
            )?.get()
        }
    }
}
