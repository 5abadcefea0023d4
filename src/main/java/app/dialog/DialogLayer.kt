/*
 * Wraps dialog content in a Box whose layer alpha follows a float state, and provides the given
 * color and text style to that content through ProvideColorAndTextStyle.
 */
package app.dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle

class DialogLayer(
    val state: State<Float>,
    val color: Long,
    val textStyle: TextStyle,
    val content: @Composable () -> Unit,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(modifier: Modifier) {
        // The state is read inside the graphicsLayer block, so alpha changes are applied at the
        // layer stage without recomposing the content.
        Box(modifier.graphicsLayer { alpha = state.value }) {
            ProvideColorAndTextStyle(this@DialogLayer.color, this@DialogLayer.textStyle, this@DialogLayer.content)
        }
    }
}
