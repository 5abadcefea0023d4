/*
 * Renders the autocomplete box's content as a row holding the URL search bar and a search button,
 * and wires both to action objects built from the shared text state and the browser view model.
 * The bar reads valueState as its title, and the selection, add-tab, query-change and search
 * actions get the same state, so every part works on the current query.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.ui.components.autocomplete.AutoCompleteScope
import com.lanvaria.tornv2301860.ui.components.autocomplete.ValueAutoCompleteEntity
import com.lanvaria.tornv2301860.ui.components.searchbar.TextSearchBar
import com.lanvaria.tornv2301860.ui.theme.TornColors

/**
 * Content of the URL manager's autocomplete box: the URL search bar and the search button.
 */
internal class AutoCompleteSearchContent(
    private val valueState: MutableState<String>,
    private val browserViewModel: BrowserViewModel,
) {
    @Composable
    operator fun invoke(autoCompleteBox: AutoCompleteScope<ValueAutoCompleteEntity<Pair<String, String>>>) {
        val currentView = LocalView.current
        // Registers the item-selected handler again on every composition, so the handler always
        // holds the current view and state.
        autoCompleteBox.onItemSelected(
            ItemSelectedAction(
                autoCompleteBox,
                currentView,
                valueState
            )
        )
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // This is the only weighted child, so the bar takes whatever width is left after the
            // spacer and the button are measured.
            TextSearchBar(
                modifier = Modifier
                    .testTag("AutoCompleteSearchBar")
                    .weight(2f),
                searchHistoryTitle = valueState.value,
                placeholder = "Torn URL",
                navigateAction = NavigateAction(currentView),
                addTabAction = AddTabAction(autoCompleteBox, currentView, valueState),
                itemQueryAction = remember(autoCompleteBox) { ItemQueryAction(autoCompleteBox) },
                queryChangeAction = remember(valueState, autoCompleteBox) {
                    // These two actions are remembered by key, so recompositions reuse the same
                    // instances until valueState or the scope changes, while the navigate and
                    // add-tab actions are rebuilt on each pass.
                    QueryChangeAction(autoCompleteBox, valueState)
                },
            )
            Spacer(modifier = Modifier.width(15.dp))
            // The positional arguments set a light green background and a very light grey content
            // color.
            val buttonColors = ButtonDefaults.buttonColors(
                TornColors.green_light,
                TornColors.grey_ultra_light
            )
            // The 9 dp top padding moves the button down within the top-aligned row. The modifier
            // draws a rounded green background in addition to the button's own colors, and a new
            // SearchAction is created on each composition.
            Button(
                modifier = Modifier
                    .padding(top = 9.dp)
                    .height(55.dp)
                    .background(TornColors.green_light, shape = RoundedCornerShape(15.dp)),
                colors = buttonColors,
                onClick = SearchAction(
                    browserViewModel,
                    valueState
                )
                ,
                content = BrowserUrlManagerLambda.lambda1,
            )
        }
    }


}
