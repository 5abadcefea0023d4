/*
 * Implements a one-argument function whose opcode, fixed at construction, decides how receiver and
 * argument are cast and used on each invoke call. The cases cover status reporting, layout
 * placement with layers or z-index, one-shot queue signalling, rethrowing with a caller trace, and
 * touch dispatch. They also handle login results, text input session setup and teardown, frame
 * callback removal, view content attachment, socket forwarding and future completion, plus channel
 * member and cache bookkeeping and popup positioning. Opcodes 7, 15, 19 and 22 return a session,
 * the removed member, a Boolean or a dispose result; the other cases return Unit. Opcodes 8 and 9
 * take the owning object's lock before changing its shared list.
 */
package app.tasks

import android.app.Activity
import android.os.Looper
import android.view.Choreographer
import android.view.MotionEvent
import androidx.compose.ui.node.LayoutNode
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import animation.AnimatedChild
import app.cache2.ChannelCacheManager2
import app.cache2.GroupChannelBroadcaster
import app.events.DispatchTask
import app.socket.SocketBroadcaster
import app.socket.event.SocketEvent
import async.DeferredValue
import channel.BaseChannel
import channel.CountPreference
import channel.GroupChannel
import channel.handler.ChannelEventHandler
import channel.handler.ChannelSyncManager
import com.lanvaria.tornv2301860.services.FCMService
import datastore.ActorMessage
import datastore.UpdateMessage
import dispatch.ViewTaskLambda
import exceptions.SendbirdException
import graphics.LayerBlockModifier
import graphics.SimpleLayerModifier
import input.InputRequest
import io.sentry.Sentry
import lambdas.ComposableLambda
import layout.Placeable
import layout.PlacementScope
import logging.LogHolder
import login.LoginHostFragment
import members.Member
import members.MemberEvent
import modifier.Item
import modifier.ZIndexNode
import platform.CompositionContent
import platform.FrameAwaiter
import platform.PlatformOwner
import platform.TextInputSession
import platform.UiDispatcher
import platform.UiFrameClock
import platform.ViewTreeOwners
import platform.WrappedContent
import pointer.DispatchState
import pointer.TouchInteropFilter
import popup.Content4
import popup.EmptyDisposeResult
import popup.PopupPositioner
import push.StatusListener
import app.chat.query.ChannelListOrder
import queue.MessageQueue
import queue.QueueResult
import refs.RequestRef
import report.ReportStatus
import results.ActivityResultData
import sdk.AppExecutors
import status.ChannelStatus
import support.StateCarrier
import textinput.InputSessionOwner
import validation.SdkValidation
import java.util.Objects
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("UNCHECKED_CAST")
class CallbackLambda(
    val opcode: Int,
    val receiver: Any?,
    val argument: Any?
) : (Any?) -> Any? {

    /**
     * Removes the awaiter from the dispatcher's frame callbacks while holding dispatcher.lock, so
     * the removal is serialised with other blocks synchronized on that lock. The cause is ignored
     * and Unit is returned.
     */
    private fun removeFrameAwaiter(@Suppress("UNUSED_PARAMETER") cause: Any?): Any {
        val dispatcher = receiver as UiDispatcher
        val awaiter = argument as FrameAwaiter
        synchronized(dispatcher.lock) {
            dispatcher.frameCallbacks.remove(awaiter)
        }
        return Unit
    }

    override fun invoke(value: Any?): Any? {
        return when (opcode) {
            0 -> {
                val listener = value as StatusListener
                val status = receiver as ChannelStatus
                // Each ChannelStatus maps to the ReportStatus of the same name; used as an
                // expression, this when has to cover every constant.
                val reportStatus = when (status) {
                    ChannelStatus.SUCCESS -> ReportStatus.SUCCESS
                    ChannelStatus.PENDING -> ReportStatus.PENDING
                    ChannelStatus.ERROR -> ReportStatus.ERROR
                }
                val error = argument as SendbirdException?
                when (listener.kind) {
                    // A listener of kind 0 only reports a non-null error to Sentry. Any other kind
                    // logs a failure when an error is present and logs a status otherwise.
                    0 -> {
                        FCMService.Companion
                        if (error != null) {
                            Sentry.captureException(error)
                        }
                    }
                    else -> {
                        if (error != null) {
                            val logger = LogHolder.logger
                            error.message
                            logger.logFailure()
                        } else {
                            val logger = LogHolder.logger
                            Objects.toString(reportStatus)
                            logger.logStatus()
                        }
                    }
                }
                Unit
            }
            // Opcodes 1 and 2 place the child at the origin with the modifier's layer block.
            // Opcode 20 and the last case place it without a layer but at a z-index.
            1 -> {
                (value as PlacementScope).placeWithLayer(
                    receiver as Placeable, 0, 0,
                    layerBlock = (argument as LayerBlockModifier).layerBlock
                )
                Unit
            }
            2 -> {
                (value as PlacementScope).placeWithLayer(
                    receiver as Placeable, 0, 0,
                    layerBlock = (argument as SimpleLayerModifier).layerBlock
                )
                Unit
            }
            3 -> {
                // Only the call that flips the flag from false to true sends, so repeated
                // invocations signal the queue once.
                if ((receiver as AtomicBoolean).compareAndSet(false, true)) {
                    (argument as MessageQueue).trySend(Unit)
                }
                Unit
            }
            4 -> {
                val callback = value as (Any?) -> Any?
                try {
                    // The same throwable is rethrown, so callers see it with both stack traces;
                    // Unit is returned only when the callback completes normally.
                    callback.invoke(receiver)
                } catch (e: Throwable) {
                    val callerTrace = argument as Array<StackTraceElement>
                    // append the caller's stack trace to the failure
                    e.stackTrace = e.stackTrace + callerTrace
                    throw e
                }
                Unit
            }
            5 -> {
                val event = value as MotionEvent
                val filter = argument as TouchInteropFilter
                // On ACTION_DOWN the filter's answer sets whether the carrier is dispatching.
                // Other events go to the filter without changing that state.
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    (receiver as StateCarrier).dispatchState =
                        if (filter.onTouchEvent(event)) DispatchState.Dispatching
                        else DispatchState.NotDispatching
                } else {
                    filter.onTouchEvent(event)
                }
                Unit
            }
            6 -> {
                val result = value as ActivityResultData
                val resultCode = result.resultCode
                // Only RESULT_OK is forwarded to the login client, after the SDK initialisation
                // check, using the shared request code offset; any other code finishes the
                // activity.
                if (resultCode == Activity.RESULT_OK) {
                    val loginClient = (receiver as LoginHostFragment).loginClient
                    SdkValidation.ensureInitialized()
                    loginClient.onActivityResult(
                        AppExecutors.callbackRequestCodeOffset,
                        resultCode, result.data
                    )
                } else {
                    (argument as FragmentActivity).finish()
                }
                Unit
            }
            // Builds a fresh session whose second part wraps the platform owner in a
            // ViewTaskLambda with opcode 24.
            7 -> TextInputSession(
                receiver as InputSessionOwner,
                ViewTaskLambda(argument as PlatformOwner, 24)
            )
            8 -> {
                val session = receiver as TextInputSession
                // While holding the session lock, this marks the session disposed and closes the
                // connection of each request that is still reachable. Entries whose reference has
                // been cleared are skipped, and the list is emptied at the end.
                synchronized(session.lock) {
                    session.disposed = true
                    val requests = session.requests
                    val content = requests.content
                    val size = requests.size
                    for (index in 0 until size) {
                        val request = (content[index] as RequestRef).get() as InputRequest?
                        if (request != null) {
                            val connection = request.connection
                            if (connection != null) {
                                request.closeConnection(connection)
                                request.connection = null
                            }
                        }
                    }
                    session.requests.clear()
                }
                // Outside the lock, the service forgets its current session and stops platform
                // input.
                val textInputService = (argument as PlatformOwner).textInputService
                textInputService.currentSession.set(null)
                textInputService.platformService.stopInput()
                Unit
            }
            9 -> removeFrameAwaiter(value)
            10 -> {
                ((receiver as UiFrameClock).choreographer as Choreographer)
                    .removeFrameCallback(argument as FrameAwaiter)
                Unit
            }
            // Nothing happens once the wrapped content is disposed. Each call stores the latest
            // content, and the first call only registers the lifecycle observer. Later calls set
            // content at once if the lifecycle is at least CREATED; with the enum order DESTROYED,
            // INITIALIZED, CREATED, STARTED, RESUMED, that means CREATED, STARTED or RESUMED.
            11 -> {
                val owners = value as ViewTreeOwners
                val content = argument as (Any?, Any?) -> Any?
                val wrapped = receiver as WrappedContent
                if (!wrapped.disposed) {
                    val lifecycleOwner = owners.lifecycleOwner
                    val view = owners.view
                    val lifecycle = lifecycleOwner.lifecycle
                    wrapped.lastContent = content
                    if (wrapped.addedLifecycle == null) {
                        // the observer has to be registered on the view's own looper
                        if (Looper.myLooper() != view.handler.looper) {
                            // Instead of registering from this thread, a DispatchTask carrying the
                            // wrapped content and the lifecycle is posted to the view.
                            view.post(DispatchTask(13, wrapped, lifecycle))
                        } else {
                            wrapped.addedLifecycle = lifecycle
                            lifecycle.addObserver(wrapped)
                        }
                    } else if (lifecycle.currentState.compareTo(Lifecycle.State.CREATED) >= 0) {
                        val original = wrapped.original
                        val block = CompositionContent(wrapped, owners, content, 1)
                        original.setContent(ComposableLambda(-1723985096, block, true))
                    }
                }
                Unit
            }
            // Opcodes 12 and 13 forward the receiver string, together with either the argument
            // text or the argument event, to the broadcaster.
            12 -> {
                (value as SocketBroadcaster).onMessage(receiver as String, argument as String)
                Unit
            }
            13 -> {
                (value as SocketBroadcaster).onEvent(receiver as String, argument as SocketEvent)
                Unit
            }
            14 -> {
                val error = value as Throwable?
                val completer = receiver as CallbackToFutureAdapter.Completer<Any?>
                // A CancellationException cancels the future, any other error fails it, and a null
                // error completes it with the deferred's completed value.
                if (error != null) {
                    if (error is CancellationException) {
                        completer.setCancelled()
                    } else {
                        completer.setException(error)
                    }
                } else {
                    completer.set((argument as DeferredValue).getCompleted())
                }
                Unit
            }
            15 -> {
                val channel = receiver as GroupChannel
                val removed = channel.memberMap.remove((argument as MemberEvent).user.userId) as Member?
                if (removed != null) {
                    channel.memberCount--
                }
                removed
            }
            16 -> {
                val groupChannel = value as GroupChannel
                (receiver as ChannelCacheManager2).broadcaster.broadcast(
                    GroupChannelBroadcaster(argument as BaseChannel, 1)
                )
                groupChannel.setLastMessage(null)
                Unit
            }
            17 -> {
                val error = value as Throwable?
                (receiver as (Throwable?) -> Any?).invoke(error)
                val queue = (argument as StateCarrier).messageQueue as MessageQueue
                queue.closeOrCancel(false, error)
                // fail every update that is still waiting in the queue
                while (true) {
                    // The drain stops once tryReceive yields no value. Messages that are not
                    // updates are discarded, and each update's ack fails with the error or, when
                    // there is none, with a new CancellationException.
                    val message = (QueueResult.getOrNull(queue.tryReceive()) ?: break) as ActorMessage
                    if (message is UpdateMessage) {
                        message.ack.completeExceptionally(
                            error ?: CancellationException(
                                "DataStore scope was cancelled before updateData could complete"
                            )
                        )
                    }
                }
                Unit
            }
            18 -> {
                val groupChannel = value as GroupChannel
                val preference = groupChannel.countPreference
                // The mention count is reset to zero and the handler is told the channel changed
                // only for a preference other than ALL and UNREAD_MENTION_COUNT_ONLY; for those
                // two, nothing happens.
                if (preference != CountPreference.ALL && preference != CountPreference.UNREAD_MENTION_COUNT_ONLY) {
                    groupChannel.setUnreadMentionCount(0)
                    ChannelEventHandler.notifyChannelUpdated(
                        receiver as ChannelEventHandler,
                        argument as BaseChannel
                    )
                }
                Unit
            }
            19 -> {
                val channel: BaseChannel = value as GroupChannel
                // A missing set for the order yields false, and so does a set that lacks the
                // channel URL.
                val urls = (receiver as ChannelSyncManager).urlsByOrder[argument as ChannelListOrder] as Set<*>?
                urls?.contains(channel.url) ?: false
            }
            20 -> {
                (value as PlacementScope).place(
                    receiver as Placeable, 0, 0,
                    (argument as ZIndexNode).zIndex
                )
                Unit
            }
            21 -> {
                val item = value as Item
                (receiver as LayoutNode).modifier = item.then(argument as Item)
                Unit
            }
            22 -> {
                val popup = receiver as Content4
                // The positioner is set before updatePosition so that the update uses it; the
                // returned dispose result is empty.
                popup.setPositionProvider(argument as PopupPositioner)
                popup.updatePosition()
                EmptyDisposeResult()
            }
            else -> {
                (value as PlacementScope).place(
                    receiver as Placeable, 0, 0,
                    (argument as AnimatedChild).zIndexState.floatValue
                )
                Unit
            }
        }
    }
}
