/*
 * Takes the repository's hit URL, converts it to a Uri through BrowserTabs and passes that to
 * webAuthService.fetchAuthPage. The resulting page is handed to the view model to open in the
 * default browser. Nothing here catches errors, so failures propagate to the caller.
 */
package app.browser

import app.browser3.BrowserTabs

internal class OpenInBrowserCoroutine(private val fragment: BrowserTabFragment) {
    suspend fun run() {
        val tabFragment = fragment
        val viewModel = tabFragment.viewModel
        val browserPrefsService = tabFragment.webAuthService
        val context = tabFragment.context
        // context is null when the fragment is detached, and null is then passed on to
        // getInstance.
        val browserTabs = BrowserTabs.getInstance(context?.applicationContext)
        val hitUrl = tabFragment.browserRepository.getHitUrl()
        val fetchAuthPage = browserPrefsService.fetchAuthPage(browserTabs.getUriFromUrl(hitUrl))
        viewModel.openInDefaultBrowser(fetchAuthPage)
    }
}
