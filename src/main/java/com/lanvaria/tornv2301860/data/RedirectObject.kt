package com.lanvaria.tornv2301860.data

/** A page to open in the current tab, optionally after another one; redirected once it is loaded. */
data class RedirectObject(
    var redirected: Boolean = false,
    var beforeRedirect: String? = null,
    var destination: String = "",
)
