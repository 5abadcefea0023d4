/*
 * Drops focus from the host view and is used when the search bar reports done.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import android.view.View

internal class ClearFocusAction(private val view: View) : () -> Unit {
    override fun invoke() {
        view.clearFocus()
    }
}
