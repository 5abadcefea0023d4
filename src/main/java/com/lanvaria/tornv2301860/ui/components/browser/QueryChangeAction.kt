/*
 * Handles each edit in the search bar by storing the new query in the shared text state and
 * filtering the suggestions by it.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import androidx.compose.runtime.MutableState
import com.lanvaria.tornv2301860.ui.components.autocomplete.AutoCompleteScope
import com.lanvaria.tornv2301860.ui.components.autocomplete.ValueAutoCompleteEntity

internal class QueryChangeAction(
    private val scope: AutoCompleteScope<ValueAutoCompleteEntity<String>>,
    private val state: MutableState<String>
) : (String) -> Unit {
    override fun invoke(query: String) {
        // The bar shows text.value, so without this write the typed characters would not appear.
        state.value = query
        scope.filter(state.value)
    }
}
