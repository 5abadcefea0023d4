package coroutines.internal

import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

/**
 * Suspend lambda base built on [LambdaBase] rather than [ContinuationImpl].
 */
abstract class LambdaImpl(
    final override val arity: Int,
    completion: l9.d_2<Any?>?
) : LambdaBase(completion), FunctionBase<Any?> {

    /**
     * Without a completion this is a plain function object, so it prints as a lambda.
     */
    final override fun toString(): String =
        if (completion == null) Reflection.renderLambdaToString(this) else super.toString()

}
