/*
 * Holds requests waiting for a server ack in a concurrent map keyed by request id. Each request is
 * finished through PendingRequest.complete: with a SuccessResponse when acknowledge matches it, or
 * with an ErrorResponse from fail or from the disconnect sweep. Every path removes the entry
 * before completing it, so only one path delivers a result.
 */
package api.request

import app.task.ErrorResponse
import app.task.SuccessResponse
import auth2.SessionContext
import app.errors.ClientException
import app.errors.ServiceException
import app.command.BaseReadCommand
import app.logging.Logger2
import java.util.concurrent.ConcurrentHashMap

class AckDispatcher(val context: SessionContext) {
    /**
     * Pending requests which should be confirmed with server's ack.
     *   key: request id.
     */
    val pendingRequests = ConcurrentHashMap<String, PendingRequest>()

    /**
     * Response to the specific request has been acknowledged by server.
     */
    fun acknowledge(requestId: String, command: BaseReadCommand): Boolean {
        // The removal is atomic, so whichever of acknowledge, fail or the disconnect sweep takes
        // the entry first is the only one to complete it; an unknown id returns false.
        val request = pendingRequests.remove(requestId)
        if (request == null) {
            return false
        } else {
            if (command.requestId.isNullOrEmpty()) {
                command.generateRequestId()
            }
            request.complete(SuccessResponse(command), true)
            return true
        }
    }

    /**
     * Request processing fails before server acks.
     */
    fun fail(e: ServiceException, requestId: String) {
        Logger2.debug(">> AckDispatcher::error($requestId)")
        val request = pendingRequests.remove(requestId)
        if (request == null) {
            return
        }
        request.complete(ErrorResponse(e, false), true)
    }

    fun onSocketDisconnected() {
        Logger2.debug(">> AckDispatcher::socketDisconnected")

        // Pending requests to be expired.
        val expiredRequests = pendingRequests.values.toMutableList().filter { it.ackRequired }
        expiredRequests.forEach {
            pendingRequests.remove(it.requestId)?.let { request ->
                request.complete(
                    ErrorResponse(ClientException("Request[${request.description}] was interrupted before receiving ack from the server. Maybe the connection was closed.", 0), false),
                    true
                )
            }
        }
    }
}
