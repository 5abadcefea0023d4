/*
 * Handles one pending activity event: the caller passes the current event state, a single branch
 * runs, and refreshGeneralEvent runs after every branch, including the empty else. Notification
 * events read their payload from generalNotificationExtras. They play a sound when that event type
 * is configured for it and the ringer is normal, then show a snackbar in a separately launched
 * coroutine. Redirect events use the shared RedirectObject: they load its URLs either in the
 * current web view or in a new tab, then mark it redirected and clear its fields.
 */
package app.event

import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.State
import app.browser.BrowserUtils
import app.browser3.UrlUtils
import android.content.Context
import android.media.AudioManager
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.data.DialogContent
import com.lanvaria.tornv2301860.data.NotificationObject
import com.lanvaria.tornv2301860.data.RedirectObject
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.model.GeneralActivityEvents
import com.lanvaria.tornv2301860.model.GeneralViewModel
import com.lanvaria.tornv2301860.model.NotificationViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles the current [GeneralActivityEvents] value, then resets it through [GeneralViewModel.refreshGeneralEvent].
 */
suspend fun GeneralEventHandler(
    browserViewModel: BrowserViewModel,
    browserUtils: BrowserUtils,
    generalViewModel: GeneralViewModel,
    notificationViewModel: NotificationViewModel,
    scope: CoroutineScope,
    mainViewModel: AppViewModel,
    context: Context,
    generalEvent: State<GeneralActivityEvents>,
    redirectObject: State<RedirectObject?>,
    scaffoldState: ScaffoldState
) {
    when (generalEvent.value) {

        GeneralActivityEvents.NEW_NOTIFICATION -> {
            // The extras are cast without a check, so this branch expects a NotificationObject to
            // be stored before the event is raised.
            val notificationObject = generalViewModel.generalNotificationExtras.value as NotificationObject
            val notificationData = notificationViewModel.getNotificationDataByType(notificationObject.event)
            // Sound plays only when a setting exists for this event type and its config equals 1;
            // a null lookup or any other config value stays silent, but the snackbar is still
            // shown.
            if (notificationData != null && notificationData.config == 1) {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Silent and vibrate ringer modes skip the sound.
                if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    notificationViewModel.playSound(notificationData)
                }
            }
            // The snackbar is launched rather than awaited because showSnackbar suspends until it
            // is dismissed or its action is taken, which would hold back refreshGeneralEvent.
            scope.launch { NotificationDisplayCoroutine(notificationObject,scaffoldState,context,browserViewModel) }
        }

        GeneralActivityEvents.UPDATE_SELECTION_COLOR -> {
            notificationViewModel.updateView()
            mainViewModel.updateSettings()
        }

        GeneralActivityEvents.LOG_OUT -> {
            mainViewModel.logout()
        }

        GeneralActivityEvents.RESET_SETTINGS_CONFIRMATION -> {
            // The strings are read from the application context, and resetAndCloseDialog and
            // closeDialog are passed as references, so the dialog calls them later.
            mainViewModel.showTornDialog(DialogContent(
                context.applicationContext.getString(R.string.dialog_reset_title),
                context.applicationContext.getString(R.string.dialog_reset_message),
                context.applicationContext.getString(R.string.dialog_reset_confirm),null,
                context.applicationContext.getString(R.string.dialog_reset_cancel),
                mainViewModel::resetAndCloseDialog,null,mainViewModel::closeDialog))
        }

        GeneralActivityEvents.NEW_REDIRECT -> {
            // A redirect already marked as redirected is ignored, so a repeated NEW_REDIRECT does
            // not load the page again.
            if (!redirectObject.value?.redirected!!) {
                val destination = (redirectObject.value as RedirectObject).destination
                // Destinations accepted by UrlUtils.isTornUrl load in the current web view; any
                // other destination opens in a new tab.
                if (UrlUtils.isTornUrl(destination)) {
                    val webView = browserViewModel.currentWebView.value
                    // With no current web view, nothing is loaded and the object is not marked, so
                    // the redirect stays pending for a later NEW_REDIRECT.
                    if (webView != null) {
                        // The flag is set before either loadUrl call, so it is already true when
                        // the loads start.
                        browserUtils.redirectFlag = true
                        val pre = (redirectObject.value as RedirectObject).beforeRedirect
                        // A non-empty beforeRedirect URL is loaded first, and the destination is
                        // loaded right after it; a null or empty one is skipped.
                        if (!pre.isNullOrEmpty()) { webView.loadUrl(pre) }
                        webView.loadUrl(destination)
                        (redirectObject.value as RedirectObject).redirected = true
                        (redirectObject.value as RedirectObject).beforeRedirect = null
                        (redirectObject.value as RedirectObject).destination = ""
                    }
                } else {
                    // This path clears the object the same way: redirected becomes true,
                    // beforeRedirect becomes null and destination becomes an empty string.
                    browserViewModel.addNewTab(destination)
                    (redirectObject.value as RedirectObject).redirected = true
                    (redirectObject.value as RedirectObject).beforeRedirect = null
                    (redirectObject.value as RedirectObject).destination = ""
                }
            }
        }

        else -> {}
    }
    // Resetting after the when, whatever branch ran, frees the event to be raised again.
    generalViewModel.refreshGeneralEvent()
}
