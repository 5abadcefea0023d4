/*
 * Pairs a request id with the handler that receives its response. On creation it starts a
 * Throttler with a 30-second value and a DispatchCallback tied to the AckDispatcher. complete
 * stops that timer before handing the response to the handler.
 */
package api.request

import app.task.Response
import app.task.Throttler
import app.callbacks.DispatchCallback
import app.handlers.ResponseHandler
import java.util.concurrent.TimeUnit

class PendingRequest internal constructor(ackDispatcher: AckDispatcher, val requestId: String, val callback: ResponseHandler, val description: String, val ackRequired: Boolean) {
    // Timer to check expire of this pending request.
    val ackTimer: Throttler

    init {
        val ackTimerId = "arm-rh"
        val ackTimerTimeout = TimeUnit.SECONDS.toMillis(30L)
        val ackTimeoutCallback = DispatchCallback(4, this,ackDispatcher)
        ackDispatcher.context.sessionIdGenerator.javaClass
        ackTimer = Throttler(ackTimerId, ackTimerTimeout, ackTimerTimeout, false, ackTimeoutCallback).apply { start() }
    }

    fun complete(response: Response, requestCompleted: Boolean) {
        ackTimer.stop(requestCompleted)
        callback.onResult(response)
    }
}
