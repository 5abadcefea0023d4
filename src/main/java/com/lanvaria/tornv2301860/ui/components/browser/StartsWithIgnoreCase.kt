/*
 * Case-insensitive prefix test that lowercases both strings with the default locale. An empty
 * query matches any item, and item "Gym" matches query "gy".
 */
package com.lanvaria.tornv2301860.ui.components.browser

import java.util.Locale

internal object StartsWithIgnoreCase : (String, String) -> Boolean {
    override fun invoke(item: String, query: String): Boolean {
        return item.lowercase(Locale.getDefault())
            .startsWith(query.lowercase(Locale.getDefault()))
    }
}
