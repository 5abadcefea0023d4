package com.lanvaria.tornv2301860.ui.components.autocomplete

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** What the content of an [AutoCompleteBox] can do with the list under it. */
interface AutoCompleteScope<T : AutoCompleteEntity> {
    /** Shows the items that match the query. */
    fun filter(query: String)

    /** The list is shown while searching. */
    fun setSearching(isSearching: Boolean)

    /** Called with the item the user picks in the list. */
    fun onItemSelected(onItemSelected: (T) -> Unit)
}

private class AutoCompleteState<T : AutoCompleteEntity>(private val items: List<T>) : AutoCompleteScope<T> {
    var query by mutableStateOf("")
    var listShown by mutableStateOf(true)
    var selected: (T) -> Unit = {}

    val filteredItems: List<T>
        get() = items.filter { it.filter(query) }

    override fun filter(query: String) {
        this.query = query
    }

    override fun setSearching(isSearching: Boolean) {
        listShown = isSearching
    }

    override fun onItemSelected(onItemSelected: (T) -> Unit) {
        selected = onItemSelected
    }
}

/**
 * The content (a search field) above the list of the items that match the last query (all of
 * them at first), drawn with itemContent.
 */
@Composable
fun <T : AutoCompleteEntity> AutoCompleteBox(
    items: List<T>,
    itemContent: @Composable (T) -> Unit,
    content: @Composable AutoCompleteScope<T>.() -> Unit,
) {
    val state = remember(items) { AutoCompleteState(items) }
    Column(modifier = Modifier.fillMaxWidth()) {
        state.content()
        if (state.listShown) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 250.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                state.filteredItems.forEach { item ->
                    Box(modifier = Modifier.fillMaxWidth().clickable { state.selected(item) }) {
                        itemContent(item)
                    }
                }
            }
        }
    }
}
