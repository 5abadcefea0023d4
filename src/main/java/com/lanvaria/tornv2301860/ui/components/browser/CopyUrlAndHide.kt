/*
 * A callable that copies the current tab's URL through the view model and then hides the URL
 * manager.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import com.lanvaria.tornv2301860.model.BrowserViewModel

internal class CopyUrlAndHide(private val browserViewModel: BrowserViewModel) : () -> Unit {
    override operator fun invoke() {
        browserViewModel.copyCurrentTabUrl()
        browserViewModel.hideUrlManager()
    }
}
