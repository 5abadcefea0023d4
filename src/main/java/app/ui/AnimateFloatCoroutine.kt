/*
 * Implements by hand the state machine of a two-argument suspend lambda. invoke builds a fresh
 * copy through create and starts invokeSuspend, which switches on label. On label 0, a velocity of
 * magnitude at most 1 is returned at once. Any other velocity seeds an animation state, and
 * z.d_2.e receives that state, a z.v_2 built from flingBehavior.a, and a kind-0 ViewLambda sharing
 * velocityLeft. If that call suspends, label 1 finishes the work from the saved fields. The result
 * is velocityLeft's latest element, recomputed from the state when a CancellationException is
 * caught.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.ui

import D.m1_2
import D.q_2
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref.FloatRef
import kotlin.math.abs

/** Runs a decay animation for a fling and returns the velocity that is left over. */
class AnimateFloatCoroutine(
    @JvmField val initialVelocity: Float,
    @JvmField val flingBehavior: q_2,
    @JvmField val scrollScope: m1_2,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Shared with the kind-0 ViewLambda, which writes it on each call. It is saved here so that
     * label 1 can return the value last written.
     */
    @JvmField var velocityLeft: FloatRef? = null
    /**
     * Saved next to velocityLeft so that the cancellation path after label 1 can still read the
     * state's c through its a.b function.
     */
    @JvmField var animationState: z.m_2<*, *>? = null
    /**
     * Resume point of the state machine. It is 0 before the first run and 1 once the call to
     * z.d_2.e has been made; any other value throws.
     */
    @JvmField var label: Int = 0

    /**
     * The value argument is ignored, because this coroutine gets all its inputs through the
     * constructor. Only completion differs from the copied instance.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val behavior = flingBehavior
        val scope = scrollScope
        return AnimateFloatCoroutine(initialVelocity, behavior, scope, completion as Continuation<Any?>) as Continuation<Unit>
    }

    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        // Each invocation runs on a new instance from create, so this object's label and saved
        // fields are never reused across calls.
        return (create(p1, p2 as Continuation<*>) as AnimateFloatCoroutine).invokeSuspend(Result.success<Any?>(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val velocityLeft: FloatRef
        val state: z.m_2<*, *>
        when (label) {
            0 -> {
                result.getOrThrow()
                val velocity = initialVelocity
                // The negated comparison also sends NaN down this early return. For example, 0.8,
                // -1.0 and NaN come back unchanged, while 1.5 or -3.0 go on to the animation.
                if (!(abs(velocity) > 1.0f)) {
                    return velocity
                }
                velocityLeft = FloatRef()
                velocityLeft.element = velocity
                // FloatRef starts at 0, so the callback's first delta is the whole first value it
                // reads.
                val lastValue = FloatRef()
                val newState = z.d_2.b(28, velocity)
                state = newState
                try {
                    val behavior = flingBehavior
                    val decaySpec = behavior.a
                    val scope = scrollScope
                    val onFrame = ViewLambda(lastValue, scope, velocityLeft, behavior)
                    // These fields and label must be stored before the call below. If it suspends,
                    // the resume re-enters invokeSuspend with only them to go on.
                    this.velocityLeft = velocityLeft
                    animationState = newState
                    label = 1
                    val startValue = newState.b.value
                    val startVelocity = newState.c
                    val converter = z.d_2.k_2
                    val outcome = z.d_2.e(
                        newState,
                        z.v_2(decaySpec, converter, startValue, startVelocity),
                        Long.MIN_VALUE,
                        onFrame,
                        this
                    )
                    if (outcome === suspended) {
                        return suspended
                    }
                    // Reached only when the call completed without suspending, so the callback's
                    // last write is already the answer.
                    return velocityLeft.element
                } catch (e: CancellationException) {
                }
            }
            1 -> {
                state = animationState!!
                velocityLeft = this.velocityLeft!!
                try {
                    // Rethrows any failure the suspended call resumed with. A
                    // CancellationException falls through to the recomputation below; other
                    // exceptions propagate.
                    result.getOrThrow()
                    return velocityLeft.element
                } catch (e: CancellationException) {
                }
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // cancelled: report the velocity the animation had reached
        velocityLeft.element = ((state.a.b as (Any?) -> Any?).invoke(state.c) as Number).toFloat()
        // Both the normal and the cancelled paths return the value through velocityLeft.
        return velocityLeft.element
    }
}
