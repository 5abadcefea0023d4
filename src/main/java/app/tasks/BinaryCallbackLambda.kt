/*
 * Implements a two-argument function whose behaviour is fixed by the opcode given at construction.
 * Each invoke call casts receiver, first and second to the types that opcode expects, then
 * forwards them to a listener, composable content, an executor, a modifier chain, an animation
 * check or a holder. Opcodes 1 and 5 do their work only when the composer's shouldExecute check
 * passes, and otherwise skip the group. Opcode 4 returns a combined modifier item and opcode 8 a
 * Boolean, while every other case returns Unit. A value of the wrong type for the chosen opcode
 * fails with ClassCastException.
 */
package app.tasks

import animation.AnimState
import animation.Owner
import app.ui2.ComposeState
import app.ui2.Composer
import app.ui2.ComposerSlots
import app.ui2.Key
import app.state.TabState
import content.ContentBoxArgs
import content.QueryArgs
import exceptions.SendbirdException
import helpers.ChannelHelpers
import io.sentry.cache.CacheTask
import layouts.ComposeHost
import modifier.Builder
import modifier.Empty
import modifier.Item
import modifier.ItemElement
import modifier.Wrapped
import platform.Content
import platform.Content2
import popup.Content3
import popup.Content4
import push.StatusListener
import sdk.AppExecutors
import status.ChannelStatus
import store.Holder

@Suppress("UNCHECKED_CAST")
class BinaryCallbackLambda(
    val receiver: Any?,
    val opcode: Int
) : (Any?, Any?) -> Any? {

    /**
     * Takes Content as the receiver and drops the middle Int, so the result behaves the same as
     * BinaryCallbackLambda(content, opcode).
     */
    constructor(
        content: Content,
        @Suppress("UNUSED_PARAMETER") ignored: Int,
        opcode: Int
    ) : this(content, opcode)

    override fun invoke(first: Any?, second: Any?): Any? {
        return when (opcode) {
            0 -> {
                // The status and nullable error go into a CallbackLambda with opcode 0, which
                // ChannelHelpers.launch pairs with the listener; that lambda's opcode 0 expects
                // the listener as its invoke value.
                val status = first as ChannelStatus
                val error = second as SendbirdException?
                val listener = receiver as StatusListener
                ChannelHelpers.launch(CallbackLambda(0, status, error), listener)
                Unit
            }
            1 -> {
                val tabState = first as TabState
                val flags = (second as Number).toInt()
                // changed is false only when the low two bits equal 2: flags 2 gives changed false
                // and bitMask 0, flags 3 gives true and 1, and flags 0 gives true and 0.
                val changed = (flags and 3) != 2
                val bitMask = flags and 1
                val composer = tabState as Composer
                // The content runs with a zero flag only when the composer agrees; otherwise the
                // rest of the group is skipped.
                if (composer.shouldExecute(bitMask, changed)) {
                    (receiver as Content).invoke(tabState, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            // Opcodes 2, 6 and 7 ignore the second argument and call their content with the value
            // of Key.bridge(1).
            2 -> {
                (receiver as Content2).invoke(first as TabState, Key.bridge(1))
                Unit
            }
            3 -> {
                // The count may be null. The receiver list and the count go into a CacheTask
                // submitted to the io executor, and any Exception thrown while submitting is
                // swallowed, so the call still returns Unit.
                val count = second as Int?
                val task = CacheTask(8, count, receiver as List<*>)
                try {
                    AppExecutors.io().execute(task)
                } catch (e: Exception) {
                }
                Unit
            }
            4 -> {
                val accumulated = first as Item
                var element: Item = second as ItemElement
                val tabState = receiver as TabState
                // A Wrapped element is replaced before it is appended: its factory output, built
                // against Empty and the tab state, is combined with the tab state. Other elements
                // are appended as they are, so a fold using this step grows the accumulator by one
                // element per call.
                if (element is Wrapped) {
                    val factory = element.factory
                    element = Builder.combine(tabState, factory.invoke(Empty, tabState, 0) as Item)
                }
                accumulated.then(element)
            }
            5 -> {
                val tabState = first as TabState
                val flags = (second as Number).toInt()
                val changed = (flags and 3) != 2
                val bitMask = flags and 1
                val composer = tabState as Composer
                if (composer.shouldExecute(bitMask, changed)) {
                    // The first pass finds the slot empty and stores a no-op callback. Later
                    // passes get that same instance back, so ContentBoxArgs receives a stable
                    // callback.
                    var remembered = composer.rememberValue()
                    if (remembered === ComposerSlots.EMPTY) {
                        remembered = { _: Any? -> }
                        composer.updateValue(remembered)
                    }
                    val callback = remembered as (Any?) -> Any?
                    ComposeHost.show(
                        ContentBoxArgs(false, callback),
                        (receiver as ComposeState).value as (Any?, Any?) -> Any?,
                        tabState,
                        0
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            6 -> {
                (receiver as Content3).invoke(first as TabState, Key.bridge(1))
                Unit
            }
            7 -> {
                (receiver as Content4).invoke(first as TabState, Key.bridge(1))
                Unit
            }
            8 -> {
                val current = first as AnimState
                val target = second as AnimState
                val postExit = AnimState.PostExit
                // The result is true only when both states are PostExit and the owner's state is
                // not active. Any other pair gives false without reading the owner, because &&
                // short-circuits.
                current == postExit && target == postExit && !(receiver as Owner).state.active
            }
            else -> {
                // Any other opcode treats first as an index and stores the query args under that
                // index in the holder.
                val index = (first as Number).toInt()
                val args = second as QueryArgs
                (receiver as Holder).put(index, args)
                Unit
            }
        }
    }
}
