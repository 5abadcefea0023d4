/*
 * Applies a chosen suggestion: its value replaces the search text, the suggestions are filtered by
 * that value, and focus leaves the host view.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import android.view.View
import androidx.compose.runtime.MutableState
import com.lanvaria.tornv2301860.ui.components.autocomplete.AutoCompleteScope
import com.lanvaria.tornv2301860.ui.components.autocomplete.ValueAutoCompleteEntity

internal class OnAutoCompleteItemSelected(
    private val scope: AutoCompleteScope<ValueAutoCompleteEntity<String>>,
    private val view: View,
    private val state: MutableState<String>
) : (ValueAutoCompleteEntity<String>) -> Unit {
    override fun invoke(item: ValueAutoCompleteEntity<String>) {
        // Written first so that both filter and the search bar see the chosen value.
        state.value = item.value
        scope.filter(state.value)
        view.clearFocus()
    }
}
