package com.lanvaria.tornv2301860.ui.components.autocomplete

/** An item of an [AutoCompleteBox] that says whether it matches a query. */
interface AutoCompleteEntity {
    fun filter(query: String): Boolean
}

/** An autocomplete item carrying a value. */
interface ValueAutoCompleteEntity<T> : AutoCompleteEntity {
    val value: T
}
