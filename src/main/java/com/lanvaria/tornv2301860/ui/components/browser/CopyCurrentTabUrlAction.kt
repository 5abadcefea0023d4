/*
 * Wraps the view model's copy of the current tab URL as a no-argument callback.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import com.lanvaria.tornv2301860.model.BrowserViewModel

internal class CopyCurrentTabUrlAction(private val browserViewModel: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        browserViewModel.copyCurrentTabUrl()
    }
}
