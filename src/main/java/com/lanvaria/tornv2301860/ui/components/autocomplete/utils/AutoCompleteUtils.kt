/*
 * Wraps plain list items as autocomplete entries, each matching a query through a caller-supplied
 * predicate.
 */
package com.lanvaria.tornv2301860.ui.components.autocomplete.utils

import com.lanvaria.tornv2301860.ui.components.autocomplete.ValueAutoCompleteEntity

const val AutoCompleteSearchBarTag = "AutoCompleteSearchBar"

/**
 * Each wrapper passes its own item and the query to the predicate, so matching needs no extra
 * state.
 */
inline fun <T> List<T>.asAutoCompleteEntities(crossinline filter: ((T, String) -> Boolean)): List<ValueAutoCompleteEntity<T>> = map { object : ValueAutoCompleteEntity<T> { override val value = it; override fun filter(query: String) = filter(value, query) } }
