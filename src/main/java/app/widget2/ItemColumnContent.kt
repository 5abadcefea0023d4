/*
 * Builds one item column: a surface with 10 dp of vertical padding. Its modifier chain also
 * carries a ConversationBadge labelled with the current notification count, plus a
 * ConversationClickHandler built from this item and the constructor's context, callbacks and
 * options.
 */
package app.widget2

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.browser.BrowserComposeLambda

class ItemColumnContent(
    private val context: Context,
    private val callbacks: StatusesWidget,
    private val notifications: ConversationItem,
    private val options: Map<String, Any>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        val paddedModifier = Modifier.padding(PaddingValues(0.dp, 10.dp, 0.dp, 10.dp))
        // The count is read from the composition local when this composes and is turned into text
        // for the badge.
        val str = LocalNotificationCount.current.toString()
        val clickHandler = ConversationClickHandler(
            context = context,
            callbacks = callbacks,
            notifications = notifications,
            options = options,
        )
        val clickableModifier = paddedModifier.then(ConversationBadge(text = str, widgetType = clickHandler))
        ItemSurface(
            modifier = clickableModifier,
            shape = ItemDefaults.Shape,
            content = BrowserComposeLambda(notifications, 7)
        )
    }
}
