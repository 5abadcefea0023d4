/*
 * Packs one of two unrelated jobs into a single Runnable. Each constructor fixes mode and stores
 * its arguments in the same four untyped fields, and run casts them back according to mode. For a
 * command send, run first decides whether the connection manager's command queue may be treated as
 * live. If the queue is not live, the command goes to sendFallback. If the session is not ready,
 * the handler gets an error. Otherwise, a pending ack is registered when needed and the command
 * goes to the request dispatcher's sender.
 */
package app.chat.connection

import app.callbacks.RequestCallback
import app.logging.Logger2
import api.request.AckDispatcher
import api.request.AckHandler
import api.request.PendingRequest
import api.request.RequestDispatcher
import app.task.ErrorResponse
import app.socket.commands.BaseCommand
import app.errors.SendbirdError
import app.errors.SendbirdException
import android.view.View
import io.sentry.android.replay.screenshot.PixelCopyStrategy
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode

// Mode 0 sends a command through the connection, mode 1 forwards to PixelCopyStrategy.
internal class CommandRunnable : Runnable {

    /**
     * mode decides how run reads the other fields, so the casts there hold only when the values
     * came from the constructor that set that mode.
     */
    val mode: Int
    val owner: Any
    val lazy: Boolean
    val callback: Any
    val payload: Any

    constructor(dispatcher: ConnectionManager, lazy: Boolean, callback: AckHandler, command: BaseCommand) {
        this.mode = 0
        this.owner = dispatcher
        this.lazy = lazy
        this.callback = callback
        this.payload = command
    }

    constructor(strategy: PixelCopyStrategy, view: View, node: ViewHierarchyNode, lazy: Boolean) {
        this.mode = 1
        this.owner = strategy
        this.lazy = lazy
        this.callback = view
        this.payload = node
    }

    override fun run() {
        when (mode) {
            0 -> {
                val manager = owner as ConnectionManager
                val isLazy = lazy
                val handler = callback as AckHandler
                val command = payload as BaseCommand

                val commandQueue = manager.commandQueue

                // A lazy command on an active manager counts as live even if the queue is not live
                // yet. For example, isActive true and lazy true give isLive true, and the queue is
                // then switched live.
                val isLive = manager.isActive && isLazy
                // A non-lazy command, or any command on an inactive manager, goes ahead only when
                // the queue already reports live; otherwise the outer else rejects it with code 3.
                if (isLive || commandQueue.isLive) {
                    // setLive is only ever called here with true.
                    if (isLive) commandQueue.setLive(isLive)

                    // This is checked after setLive, so the fallback path runs when the queue
                    // still reports not live. In that case the error goes to sendFallback together
                    // with the command, not straight to the handler.
                    if (!commandQueue.isLive) {
                        manager.sendFallback(
                            SendbirdError(
                                "CommandQueue is not live when trying to send a command." + "(" + command.describe() + ")",
                                4
                            ),
                            command,
                            handler
                        )
                    } else if (command.needsConnection && !manager.sessionState.isReady()) {
                        // A command that needs a connection fails with code 4 while the session
                        // state is not ready, and the error is reported directly to the handler.
                        val error = SendbirdError(
                            "Connection is not setup properly when trying to send a command." + "(" + command.describe() + ")",
                            4
                        )
                        Logger2.warn(error.message)
                        handler.onError(ErrorResponse(error, false))
                    } else {
                        val requestDispatcher: RequestDispatcher = manager.getDispatcher()
                        // The handler is wrapped with the manager and the command, and this
                        // wrapper is what the pending ack entry holds.
                        val wrappedCallback = RequestCallback(handler, manager, command, 2)
                        val requestId = command.requestId
                        // Commands that expect an ack are tracked until the ack arrives
                        if (command.command.isAckRequired() && requestId.length > 0) {
                            val ackDispatcher: AckDispatcher = requestDispatcher.getAckDispatcher()
                            Logger2.debug(">> AckDispatcher::add(" + requestId + ")")
                            val requests = ackDispatcher.requests
                            val ackRequestId = command.requestId
                            // The entry is added before the send, so it already exists when the
                            // send happens; commands with an empty request id are never tracked.
                            requests.put(
                                ackRequestId,
                                PendingRequest(
                                    ackDispatcher,
                                    ackRequestId,
                                    wrappedCallback,
                                    command.describe(),
                                    command.ackTimeout()
                                )
                            )
                        }
                        // A send failure is handed to the ack dispatcher under this request id,
                        // even for commands that were never registered above.
                        try {
                            requestDispatcher.sender.send(command)
                        } catch (e: SendbirdException) {
                            requestDispatcher.getAckDispatcher().fail(e, requestId)
                        }
                    }
                } else {
                    val error = SendbirdError(
                        "Trying to send a non-lazy command when commandQueue is not live.",
                        3
                    )
                    Logger2.warn(error.message)
                    handler.onError(ErrorResponse(error, false))
                }
                return
            }

            else -> {
                // Every mode other than 0 takes this branch and passes on the values stored by the
                // second constructor.
                PixelCopyStrategy.c(
                    owner as PixelCopyStrategy,
                    callback as View,
                    payload as ViewHierarchyNode,
                    lazy
                )
                return
            }
        }
    }
}
