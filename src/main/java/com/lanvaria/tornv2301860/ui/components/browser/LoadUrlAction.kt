/*
 * Loads the server URL joined with the typed relative path in the current tab, then hides the URL
 * manager.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import androidx.compose.runtime.MutableState
import com.lanvaria.tornv2301860.model.BrowserViewModel

internal class LoadUrlAction(
    private val browserViewModel: BrowserViewModel,
    private val state: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // If no tab fragment is set, nothing loads, but the manager is still hidden.
        browserViewModel.currentBrowserTabFragment.value?.loadUrl(browserViewModel.serverService.getServerUrl() + state.value)
        browserViewModel.hideUrlManager()
    }
}
