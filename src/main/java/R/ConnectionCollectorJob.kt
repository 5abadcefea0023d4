/*
 * A single invocation handles one gesture inside a pointer-input block.
 */
package R

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import input.awaitPress

/**
 * Waits for a press, reports its position and consumes the matching release.
 */
class ConnectionCollectorJob(
    private val collector: (Offset) -> Unit
) : suspend (AwaitPointerEventScope) -> Unit {

    override suspend fun invoke(scope: AwaitPointerEventScope) {
        val down = scope.awaitPress()
        // The press is consumed before the callback runs.
        down.consume()
        collector(down.position)
        // A null result means the gesture was cancelled, so a release is consumed only when one
        // arrived.
        val up = scope.waitForUpOrCancellation(PointerEventPass.Main)
        up?.consume()
    }
}
