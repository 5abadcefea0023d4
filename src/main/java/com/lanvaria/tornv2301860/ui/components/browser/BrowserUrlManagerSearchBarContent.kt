/*
 * Renders the URL manager's input row: a search bar holding a path relative to the server URL, and
 * a Go button that loads that path. One remembered MutableState holds the text and is shared by
 * the action objects, which write it and then call scope.filter so the suggestions follow it.
 * Typing, picking a suggestion and clearing all go through that state, and Go prepends the server
 * URL to it and loads the result in the current tab. Focus changes in the bar switch the scope's
 * searching flag.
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
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.ui.components.autocomplete.AutoCompleteScope
import com.lanvaria.tornv2301860.ui.components.autocomplete.ValueAutoCompleteEntity
import com.lanvaria.tornv2301860.ui.components.autocomplete.utils.AutoCompleteSearchBarTag
import com.lanvaria.tornv2301860.ui.components.searchbar.TextSearchBar
import com.lanvaria.tornv2301860.ui.theme.TornColors

internal class BrowserUrlManagerSearchBarContent(private val browserViewModel: BrowserViewModel) {

    @Composable
    operator fun invoke(
        scope: AutoCompleteScope<ValueAutoCompleteEntity<String>>
    ) {

        browserViewModel.checkedCurrentUrl

        // The field shows the current URL relative to the server
        val text = remember {
            // remember has no keys, so this runs once when the row enters composition, and a later
            // change of checkedCurrentUrl does not overwrite what the user typed. replace removes
            // every occurrence of the server URL, so with server URL S and current URL S +
            // "gym.php" the field starts as "gym.php".
            mutableStateOf(
                browserViewModel.checkedCurrentUrl
                    .replace(browserViewModel.serverService.getServerUrl(), "")
            )

        }

        // The host View lets the actions drop keyboard focus.
        val view = LocalView.current

        // Registered again on each recomposition with a new handler that writes the same text
        // state.
        scope.onItemSelected(onItemSelected = OnAutoCompleteItemSelected(scope, view, text))

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            TextSearchBar(
                modifier = Modifier
                    .testTag(AutoCompleteSearchBarTag)
                    .weight(2f),
                text = text.value,
                hint = "torn.com",
                onDone = ClearFocusAction(view),
                onCleared = ClearQueryAction(scope, view, text),
                onFocusChange = remember(scope) { FocusChangeAction(scope) },
                onQueryChanged = remember(text, scope) { QueryChangeAction(scope, text) }
            )

            Spacer(Modifier.width(15.dp))

            Button(
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = TornColors.green_light,
                    contentColor = TornColors.grey_ultra_light
                ),
                modifier = Modifier.padding(top = 9.dp).height(55.dp)
                    .background(TornColors.green_light, RoundedCornerShape(15.dp)),
                onClick = LoadUrlAction(browserViewModel, text),
                content = { Text("Go") },
            )
        }
    }


}
