/*
 * Builds the statuses widget body. A padded column holds the StatusesHeaderContent title, followed
 * by one column per section whose content is an ItemRowContent for that section's items.
 */
package app.widget2

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SectionColumnContent(
    private val sections: ArrayList<List<ConversationItem>>,
    private val isHighlighted: Boolean,
    private val context: Context,
    private val callbacks: StatusesWidget,
    private val options: Map<String, Any>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // PaddingValues takes start, top, end and bottom in that order, so the header gets 10 dp
        // on each side, 7 dp above and 5 dp below.
        ColumnWithAlignment(
            modifier = Modifier.padding(
                PaddingValues(
                    10.dp,
                    7.dp,
                    10.dp,
                    5.dp
                )
            ), horizontalAlignment = 0, verticalArrangement = 1,
            content = StatusesHeaderContent(isHighlighted)
        )
        // An empty sections list leaves only the header. Each row receives the whole list, which
        // ItemRowContent uses only for its size when picking drawables.
        sections.forEach {
            ColumnWithAlignment(
                modifier = Modifier,
                horizontalAlignment = 0,
                verticalArrangement = 0,
                content = ItemRowContent(
                    items = it,
                    sections = sections,
                    isHighlighted = isHighlighted,
                    context = context,
                    callbacks = callbacks,
                    options = options,
                )
            )
        }
    }
}
