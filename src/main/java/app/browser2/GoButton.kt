/*
 * Supplies the bold "GO" label drawn inside the search bar's button, in the theme's button content
 * colour.
 */
package app.browser2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.AppColors

object GoButton {

    /**
     * Declared as a RowScope extension, so it can only be called from row-style content such as a
     * Button's content lambda.
     */
    @Composable
    fun RowScope.Content() {
        Text(
            "GO",
            Modifier.padding(horizontal = 5.dp),
            color = AppColors.buttonContent,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
