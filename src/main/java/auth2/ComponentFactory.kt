/*
 * Lazy initializer that builds one of an AuthClient's components by kind: 0 gives the
 * ConnectionManager, 1 the StatManager, and any other value the WebSocket client. Each branch
 * reads its inputs from the owning client, so the owner's sessionContext and eventRouter must
 * already be set when it runs.
 */
package auth2

import app.api.ApiClient
import app.chat.connection.ConnectionManager
import app.chat.connection.FallbackDnsResolver
import app.common.PendingRequestMap
import app.socket.WebSocketClientImpl
import app.stats.StatManager

internal class ComponentFactory(private val kind: Int, private val owner: AuthClient) : () -> Any {
    constructor(owner: AuthClient) : this(1, owner)

    override fun invoke(): Any {
        return when (kind) {
            0 -> ConnectionManager(
                owner.sessionContext,
                owner.apiClientLazy.value as ApiClient,
                owner.webSocketClientLazy.value as WebSocketClientImpl,
                owner.getEventDispatcher(),
                owner,
                owner.eventRouter
            )
            1 -> {
                val sessionContext = owner.sessionContext
                sessionContext.let {
                    StatManager(sessionContext, owner::sendStat)
                }
            }
            else ->{
                val socketResolver = FallbackDnsResolver(false)
                // A fresh map, separate from SessionContext.brokerInfo.
                val brokerInfo = PendingRequestMap(1)
                WebSocketClientImpl(owner.sessionContext, brokerInfo, socketResolver)
            }
        }
    }
}
