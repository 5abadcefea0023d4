/*
 * Wraps the view model's call that hides the URL manager as a no-argument callback.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import com.lanvaria.tornv2301860.model.BrowserViewModel

internal class HideUrlManagerAction(private val browserViewModel: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        browserViewModel.hideUrlManager()
    }
}
