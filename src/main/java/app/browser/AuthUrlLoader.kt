/*
 * Builds the URL for index.php under the auth settings' base URL, normalizes it, lets the auth
 * service produce its authenticated form, then loads it into the owner's WebView.
 */
package app.browser

internal class AuthUrlLoader(
    private val owner: TornWebViewClient,
) {
    suspend fun run() {
        val webView = owner.webView
        val webAuthService = owner.browserTab.webAuthService
        val authenticatedUrl = webAuthService.getAuthenticatedUrl(
            UrlUtils.normalize(webAuthService.settings.baseUrl() + "index.php")
        )
        webView.loadUrl(authenticatedUrl)
    }
}
