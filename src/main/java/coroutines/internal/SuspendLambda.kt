/*
 * Base for suspend lambdas: ContinuationImpl supplies the context and interception, and toString
 * renders the lambda's type when no completion is attached.
 */
package coroutines.internal

import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

/**
 * Suspend lambda base built on [ContinuationImpl].
 */
abstract class SuspendLambda(
    override val arity: Int,
    completion: l9.d_2<Any?>?
) : ContinuationImpl(completion), FunctionBase<Any?> {

    override fun toString(): String =
        if (completion == null) Reflection.renderLambdaToString(this) else super.toString()

}
