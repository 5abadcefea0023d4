/*
 * Builds the search-bar row and the per-row suggestion view for an autocomplete list, all working
 * on one shared query state. Both composables use the same MutableState passed to the constructor,
 * so the text field, the selection handler, the tap handler and the GO button's click action are
 * all handed the same string. SearchBar must run inside an AutoCompleteScope, where it also
 * installs the item-selection callback. Item renders one suggestion and sends taps to a handler
 * that holds the model and the query.
 */
package app.browser2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.a_2
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.d_2
import androidx.room.I_2
import autocomplete.AutoCompleteScope
import com.lanvaria.tornv2301860.model.BrowserViewModel
import components.SuggestionText
import handlers.QueryViewAction
import handlers.SelectionHandler
import queryactions.QueryUpdate
import suggestions.SuggestionItem
import theme.AppColors
import viewactions.ViewAction

class AutoCompleteContent(private val model: BrowserViewModel, private val query: MutableState<String>) {

    /** One suggestion row; taps are handled by [HistoryItemTapHandler]. */
    @Composable
    fun Item(item: SuggestionItem<Pair<String, String>>) {
        // Keyed on item and model, so a new handler is built only when the row's item or the model
        // changes; query is not a key because this class keeps the same MutableState object for
        // its whole life.
        val tapHandler = remember(item, model) { HistoryItemTapHandler(item, query, model) }
        Row(Modifier.pointerInput(Unit, tapHandler)) {
            // Only the first element of the pair is displayed, while the whole item still goes to
            // the tap handler.
            SuggestionText(item.value.first)
        }
    }

    /** Search field with the "GO" button beside it. */
    @Composable
    fun AutoCompleteScope.SearchBar() {
        val view = LocalView.current
        // This assignment runs on every composition of SearchBar, but remember hands back the same
        // SelectionHandler until the scope or the view changes.
        onItemSelected = remember(this, view) { SelectionHandler(this, view, query, 15) }
        Row {
            val scope = this@SearchBar
            // As the only weighted child of the Row, the field takes whatever width the spacer and
            // the button leave over.
            val fieldModifier = Modifier.testTag("AutoCompleteSearchBar").weight(2f)
            I_2.c(
                fieldModifier,
                query.value,
                remember(view) { ViewAction(view, 13) },
                remember(scope, view) { QueryViewAction(scope, view, query, 5) },
                remember(scope) { d_2(scope, 7) },
                remember(scope) { QueryUpdate(29, scope, query) },
            )
            Spacer(Modifier.width(15.dp))
            val colors = ButtonDefaults.buttonColors(
                backgroundColor = AppColors.buttonBackground,
                contentColor = AppColors.buttonContent,
            )
            // The modifier draws a rounded background on top of the background colour already set
            // through colors.
            Button(
                onClick = remember(model) { a_2(17, model, query) },
                modifier = Modifier
                    .padding(top = 9.dp)
                    .height(55.dp)
                    .background(AppColors.buttonBackground, RoundedCornerShape(15.dp)),
                colors = colors,
            ) {
                // Content is a RowScope extension declared inside the GoButton object, so it needs
                // both receivers: with supplies the object and the Button's content lambda
                // supplies RowScope.
                with(GoButton) { Content() }
            }
        }
    }
}
