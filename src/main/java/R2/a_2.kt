/*
 * A coroutine scope usable as an AutoCloseable: close hands its context to B_2.j with a null
 * argument.
 */
package R2

import H9.B_2
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

class a_2(override val coroutineContext: CoroutineContext) :
    AutoCloseable, CoroutineScope {

    override fun close() {
        B_2.j(coroutineContext, null)
    }
}
