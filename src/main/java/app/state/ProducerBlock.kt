package app.state

import app.state.b0_2
import app.state.r0_2
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps [producer] so that it runs with a producer scope bound to [state]
 * and to the context of the scope it is launched in.
 */
fun producerBlock(producer: suspend r0_2.() -> Unit, state: b0_2): suspend CoroutineScope.() -> Unit = {
	r0_2(state, coroutineContext).producer()
}
