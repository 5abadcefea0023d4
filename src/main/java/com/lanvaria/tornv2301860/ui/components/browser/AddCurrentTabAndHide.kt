/*
 * A callable that adds the current WebView's URL as a new tab and then hides the URL manager.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import android.webkit.WebView
import androidx.compose.runtime.State
import com.lanvaria.tornv2301860.model.BrowserViewModel

internal class AddCurrentTabAndHide(
    private val browserViewModel: BrowserViewModel,
    private val currentWebViewState: State<WebView?>,
) : () -> Unit {
    override fun invoke() {
        // If there is no WebView or its URL is null, no tab is added, but the manager is still
        // hidden.
        currentWebViewState.value?.url?.let { browserViewModel.addNewTab(it) }
        browserViewModel.hideUrlManager()
    }
}
