/*
 * Shows one notification as a short snackbar whose text is the title, a colon and a space, then
 * the message, and suspends until the user responds. Choosing the action loads a URL built from
 * the base URL and the path RedirectUrl maps to the event type.
 */
package app.event

import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarResult
import app.core.TornUrls
import android.content.Context
import com.lanvaria.tornv2301860.data.NotificationObject
import com.lanvaria.tornv2301860.enums.RedirectUrl
import com.lanvaria.tornv2301860.model.BrowserViewModel

/**
 * Shows a not yet notified [NotificationObject] as a snackbar; its "Open" action loads the event's page in the current web view.
 */
suspend fun NotificationDisplayCoroutine(
    notificationObject: NotificationObject,
    scaffoldState: ScaffoldState,
    context: Context,
    browserViewModel: BrowserViewModel
) {
    // Objects already flagged as notified are skipped; this function reads the flag but never sets
    // it.
    if (!notificationObject.notified) {
        val snackbarResult = scaffoldState.snackbarHostState.showSnackbar("${notificationObject.title}: ${notificationObject.message}", actionLabel = "Open", duration = SnackbarDuration.Short)
        if (snackbarResult == SnackbarResult.ActionPerformed) {
            // The URL is plain string concatenation, so the mapped path is appended directly after
            // baseUrl with no separator added.
            val launchTarget = TornUrls(context).baseUrl + RedirectUrl.findByType(notificationObject.event)
            val webView = browserViewModel.currentWebView.value
            // With no current web view, the action does nothing.
            webView?.loadUrl(launchTarget)
        }
    }
}
