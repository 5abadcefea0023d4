/*
 * Holds a fixed list of FilterEntry items and exposes Compose state for the visible subset and
 * several UI flags. filter swaps in the entries whose predicate accepts the query, and a row click
 * reaches onItemSelected through ConnectionReaderTask.
 */
package app.chat

import B.N_2
import D0.Q_2
import D0.u_2
import M.e_2
import Z.p2_2
import androidx.compose.runtime.mutableStateOf
import filter.FilterEntry
import t1.g_2

class FilterableItemList(
    val items: ArrayList<FilterEntry>,
) {
    /**
     * At first this is the same list instance as items. filter never mutates it and only assigns
     * new lists.
     */
    val filteredItems = mutableStateOf(items)
    val expanded = mutableStateOf(false)
    val alpha = mutableStateOf(0.9f)
    val loading = mutableStateOf(false)
    val elevation = mutableStateOf(g_2(p2_2.b * 3))

    init {
        // further states that are created but never read
        mutableStateOf(N_2(2, Q_2(u_2.b)))
        mutableStateOf(e_2.b(8))
    }

    var onItemSelected: ((FilterEntry) -> Unit)? = null
    fun filter(query: String) {
        val filteredItems = ArrayList<FilterEntry>()
        items.forEach { entity ->
            if (entity.predicate.invoke(entity.value, query)) {
                filteredItems.add(entity)
            }
        }
        this.filteredItems.value = filteredItems
    }
}
