/*
 * Implements by hand a two-argument suspend lambda whose first argument is a scope value. create
 * stores that value, and label 0 casts it to M0_2 and writes it into scrollingLogic.k_2. It then
 * calls block with scrollingLogic.l and this object as continuation. If block suspends, label 1
 * only rethrows a failure, so a successful run always ends with Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.ui

import D.M0_2
import D.r1_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Stores the received scope on [scrollingLogic] and then runs [block] with its scroll scope. */
class CollectStateCoroutine(
    @JvmField val scrollingLogic: r1_2,
    @JvmField val block: Function2<Any?, Any?, Any?>,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    @JvmField var label: Int = 0
    /**
     * Filled by create from the first argument. It must be set before invokeSuspend runs, because
     * label 0 casts it without a null check.
     */
    @JvmField var scope: Any? = null

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val coroutine = CollectStateCoroutine(scrollingLogic, block, completion as Continuation<Any?>)
        coroutine.scope = value
        return coroutine as Continuation<Unit>
    }

    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1, p2 as Continuation<*>) as CollectStateCoroutine).invokeSuspend(Result.success<Any?>(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                result.getOrThrow()
                val currentScope = scope as M0_2
                val logic = scrollingLogic
                // Written before block runs, so block already sees scrollingLogic holding this
                // scope.
                logic.k_2 = currentScope
                val scrollScope = logic.l
                // label advances before the call, so a resume after suspension lands in the branch
                // that only checks the result.
                label = 1
                if (block.invoke(scrollScope, this) === suspended) {
                    return suspended
                }
            }
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
