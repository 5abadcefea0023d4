/*
 * Decides whether an autocomplete entry matches the query by checking, without regard to case,
 * whether the entry's first string starts with it.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import java.util.Locale

internal object AutoCompleteEntityFilter : (
    Pair<String, String>,
    String,
) -> Boolean {
    override operator fun invoke(
        item: Pair<String, String>,
        query: String,
    ): Boolean {
        // For example, "Home" matches "ho". Both sides are lowercased with the default locale, and
        // an empty query matches every entry.
        return item.first.lowercase(Locale.getDefault()).startsWith(
            query.lowercase(
                Locale.getDefault()
            )
        )
    }
}
