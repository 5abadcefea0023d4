/*
 * Asks the fragment's webAuthService for an auth page built from loginUrl and loads that page in
 * the fragment's web view. An empty result only logs a warning. Any exception is logged and
 * reported to Sentry rather than thrown.
 */
package app.browser

import app.logging.AppLogger
import io.sentry.Sentry

internal class LoadLoginUrlCoroutine(private val fragment: BrowserTabFragment, private val loginUrl: String) {
    suspend fun run() {
        try {
            val browserPrefsService = fragment.webAuthService
            val fetchAuthPage = browserPrefsService.fetchAuthPage(loginUrl)
            ("onViewStateRestored: loginUrl=" + fetchAuthPage.take(200))
            AppLogger.debug()
            if (fetchAuthPage.length > 0) {
                // If the web view is null, the safe call skips the load without any log.
                fragment.webView?.loadUrl(fetchAuthPage)
            } else {
                AppLogger.warn()
            }
        } catch (e: Exception) {
            AppLogger.error()
            Sentry.captureException(e)
        }
    }
}
