/*
 * Lays out one row of items, turning each ConversationItem into an ItemColumn. Each column's
 * background drawable comes from iconResource and its content is an ItemColumnContent for that
 * item. The row needs the full sections list only for its size, which chooses between the
 * single-section, two-section and other sets of drawables.
 */
package app.widget2

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lanvaria.tornv2301860.R

class ItemRowContent(
    private val items: List<ConversationItem>,
    private val sections: ArrayList<List<ConversationItem>>,
    private val isHighlighted: Boolean,
    private val context: Context,
    private val callbacks: StatusesWidget,
    private val options: Map<String, Any>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Items are drawn in list order, and an empty list draws nothing.
        items.forEach {
            // The index parameter receives the number of sections and lastIndex receives the
            // item's own position, not an index into items.
            ItemColumn(
                modifier = ItemRowIcon(
                    drawableRes = iconResource(
                        index = sections.size,
                        lastIndex = it.position,
                        status = isHighlighted,
                        itemCount = items.size
                    ), verticalAlignment = 2
                ).then(ValueMatchMarker(Modifier)),
                contentColor = 0,
                content = ItemColumnContent(
                    context = context,
                    callbacks = callbacks,
                    notifications = it,
                    options = options
                )
            )
        }
    }

    /**
     * Picks the item background from the number of sections, the item's position
     * and whether the widget is highlighted (filled) or not (outlined).
     */
    private fun iconResource(index: Int, lastIndex: Int, status: Boolean, itemCount: Int): Int {
        if (index != 1) {
            return if (index == 2) {
                // With two sections the position alone picks the drawable: 1, 3, 4 and 5 each have
                // their own piece, and any other position, 0 included, gets the centre bar.
                // itemCount is not consulted here.
                when (lastIndex) {
                    1 -> {
                        if (status) R.drawable.collapsed_center_bottom_bar_item_fill_even else R.drawable.collapsed_center_bottom_bar_item_outline_even
                    }
                    3 -> {
                        if (status) R.drawable.collapsed_center_top_bar_item_fill_odd else R.drawable.collapsed_center_top_bar_item_outline_odd
                    }
                    4 -> {
                        if (status) R.drawable.collapsed_center_content_bar_item_fill_odd else R.drawable.collapsed_center_content_bar_item_outline_odd
                    }
                    5 -> {
                        if (status) R.drawable.collapsed_bottom_bar_item_fill_odd else R.drawable.collapsed_bottom_bar_item_outline_odd
                    }
                    else -> {
                        if (status) R.drawable.collapsed_center_bar_item_fill_even else R.drawable.collapsed_center_bar_item_outline_even
                    }
                }
            }
            else if (status) {
                // Zero sections, or three or more, give every item the centre content piece
                // whatever its position.
                R.drawable.collapsed_center_content_bar_item_fill_odd
            } else {
                R.drawable.collapsed_center_content_bar_item_outline_odd
            }
        }
        // With a single section, position 0 is the top piece, itemCount - 1 is the bottom and
        // anything between is the centre. With 4 items, positions 0, 1, 2 and 3 give top, centre,
        // centre and bottom. With 1 item, position 0 meets this check first and gets the top
        // piece.
        if (lastIndex == 0) {
            return if (status) R.drawable.collapsed_top_bar_item_fill_even else R.drawable.collapsed_top_bar_item_outline_even
        }
        if (lastIndex != itemCount - 1) {
            return if (status) R.drawable.collapsed_center_bar_item_fill_odd else R.drawable.collapsed_center_bar_item_outline_odd
        }
        return if (status) R.drawable.collapsed_bottom_bar_item_fill_even else R.drawable.collapsed_bottom_bar_item_outline_even
    }
}
