/*
 * Maps the search bar's focus state onto the autocomplete scope's searching flag: gaining focus
 * turns searching on, and losing focus turns it off.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import androidx.compose.ui.focus.FocusState
import com.lanvaria.tornv2301860.ui.components.autocomplete.AutoCompleteScope
import com.lanvaria.tornv2301860.ui.components.autocomplete.ValueAutoCompleteEntity

internal class FocusChangeAction(private val scope: AutoCompleteScope<ValueAutoCompleteEntity<String>>) :
    (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        scope.setSearching(
            isSearching = focusState.isFocused
        )
    }
}
