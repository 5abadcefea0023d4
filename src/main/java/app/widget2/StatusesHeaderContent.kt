/*
 * Draws the upper-cased "Statuses" title at size 13, coloured TornColors.colorF when isLogged is
 * true and colorL otherwise.
 */
package app.widget2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import app.cloud.CommonHelpers
import app.theme.TornColors

class StatusesHeaderContent(
    private val isLogged: Boolean,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        val title = "Statuses".uppercase()
        // The size passes through CommonHelpers.packInt, and TextUnit is built from that packed
        // value rather than from 13 directly.
        val fontSize = CommonHelpers.packInt(13)
        val color = if (isLogged) {
            Color(TornColors.colorF)
        } else {
            Color(TornColors.colorL)
        }
        val textStyle = TextStyleSpec(color, TextUnit(fontSize), TextSpacingSpec())
        EmitLayoutNode(title, ValueMatchMarker(Modifier), textStyle)
    }
}
