/*
 * Implements by hand a fling as a suspend-lambda state machine, carrying velocities as the Long
 * field a of t1.r_2. Label 0 passes the initial velocity to logic.f.b. Then t1.r_2.d of the
 * initial velocity and that result goes to logic.a. Next, t1.r_2.d of logic.a's input and its
 * result, together with the result itself, goes to logic.f.a. The final value combines the initial
 * velocity, logic.a's result and logic.f.a's result through t1.r_2.d. Any of the three calls may
 * suspend, so stages 1 to 3 restore saved values and fall through the steps still left.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.ui

import D.r1_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Fling with nested-scroll dispatch: pre-fling, the fling animation itself, then post-fling.
 * Velocities are carried as packed [t1.r_2] values.
 */
class FlingCoroutine(
    @JvmField val scrollingLogic: r1_2,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * One slot serves two values: remaining while logic.a is pending (label 2), and flingResult
     * while logic.f.a is pending (label 3).
     */
    @JvmField var pendingVelocity: Long = 0L
    @JvmField var label: Int = 0
    /**
     * Rewritten before every suspension, so each resumed stage can read it back into initial.
     */
    @JvmField var initialVelocity: Long = 0L

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val coroutine = FlingCoroutine(scrollingLogic, completion as Continuation<Any?>)
        coroutine.initialVelocity = (value as t1.r_2).a
        return coroutine as Continuation<Unit>
    }

    /**
     * Builds the instance directly instead of going through create, but sets the same field. Both
     * routes therefore start label 0 with the same state.
     */
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        val velocity = (p1 as t1.r_2).a
        val completion = p2 as Continuation<Any?>
        val coroutine = FlingCoroutine(scrollingLogic, completion)
        coroutine.initialVelocity = velocity
        return coroutine.invokeSuspend(Result.success<Any?>(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val stage = label
        val logic = scrollingLogic
        val initial: Long
        // These zeros are placeholders only. Each path either assigns the values or restores them
        // from pendingVelocity before they are read.
        var remaining = 0L
        var flingResult = 0L
        var outcome: Any?
        when (stage) {
            0 -> {
                result.getOrThrow()
                initial = initialVelocity
                val dispatcher = logic.f
                initialVelocity = initial
                label = 1
                outcome = dispatcher.b(initial, this)
                if (outcome === suspended) {
                    return suspended
                }
            }
            1 -> {
                initial = initialVelocity
                outcome = result.getOrThrow()
            }
            2 -> {
                remaining = pendingVelocity
                initial = initialVelocity
                outcome = result.getOrThrow()
            }
            3 -> {
                flingResult = pendingVelocity
                initial = initialVelocity
                outcome = result.getOrThrow()
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // The stages cascade. Stage 0 or 1 runs every later step, stage 2 starts at the post-step,
        // and stage 3 only builds the result, so a resume never repeats an earlier call.
        if (stage <= 1) {
            // what the pre-fling pass left over goes into the fling animation
            remaining = t1.r_2.d(initial, (outcome as t1.r_2).a)
            initialVelocity = initial
            pendingVelocity = remaining
            label = 2
            outcome = logic.a(remaining, this)
            if (outcome === suspended) {
                return suspended
            }
        }
        // At this point outcome is logic.a's result, whether it came from the call just above or
        // from resuming at label 2.
        if (stage <= 2) {
            flingResult = (outcome as t1.r_2).a
            val dispatcher = logic.f
            val available = t1.r_2.d(remaining, flingResult)
            initialVelocity = initial
            pendingVelocity = flingResult
            label = 3
            outcome = dispatcher.a(available, flingResult, this)
            if (outcome === suspended) {
                return suspended
            }
        }
        // outcome now holds logic.f.a's result. It is combined with flingResult first, and that
        // value is then combined with initial and wrapped back into t1.r_2.
        return t1.r_2(t1.r_2.d(initial, t1.r_2.d(flingResult, (outcome as t1.r_2).a)))
    }
}
