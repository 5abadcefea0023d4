/*
 * Swaps in a fresh connection. invoke disconnects the old web socket, creates a socket for the
 * given user and token, stores it on the manager, and then connects, with the result reaching
 * handler.
 */
package app.chat.connection

import app.net.socket.WebSocketClient
import app.core.ResultCallback

internal class ConnectLambda(
    val webSocket: WebSocketClient,
    val client: ConnectionManager,
    val userId: String,
    val accessToken: String,
    val connectId: String,
    val handler: ResultCallback,
) : Function0<Unit> {
    override fun invoke() {
        webSocket.disconnect()

        client.createSocket(userId, accessToken).apply {
            client.webSocket = this
            this.connect(connectId, ConnectResultHandler(handler, 2))
        }
    }
}
