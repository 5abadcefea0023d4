/*
 * Clears the search text, filters the suggestions again with the empty query and then drops focus
 * from the host view.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import android.view.View
import androidx.compose.runtime.MutableState
import com.lanvaria.tornv2301860.ui.components.autocomplete.AutoCompleteScope
import com.lanvaria.tornv2301860.ui.components.autocomplete.ValueAutoCompleteEntity

internal class ClearQueryAction(
    private val scope: AutoCompleteScope<ValueAutoCompleteEntity<String>>,
    private val view: View,
    private val state: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        state.value = ""
        // This runs after the write, so filter receives the empty string.
        scope.filter(state.value)
        view.clearFocus()
    }
}
