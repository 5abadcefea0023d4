/*
 * Runs once per general activity event and turns it into an action: loading redirect URLs in the
 * current web view, playing a notification sound and launching the notification handler, showing a
 * logout confirmation dialog, logging out directly, or refreshing notification settings. It is
 * passed as a suspend block with a CoroutineScope receiver. It reads both State holders when it is
 * invoked and always ends by calling refreshGeneralEvent on the general view model.
 */
package com.lanvaria.tornv2301860.ui.screens

import android.content.Context

import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.State

import app.event.NotificationDisplayCoroutine

import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.data.DialogContent
import com.lanvaria.tornv2301860.data.RedirectObject
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.model.GeneralActivityEvents
import com.lanvaria.tornv2301860.model.GeneralViewModel
import com.lanvaria.tornv2301860.model.NotificationViewModel
import com.lanvaria.tornv2301860.utils.GeneralUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppScreenEventEffect(
    private val browserViewModel: BrowserViewModel,
    private val generalViewModel: GeneralViewModel,
    private val notificationViewModel: NotificationViewModel,
    private val scope: CoroutineScope,
    private val appViewModel: AppViewModel,
    private val context: Context,
    private val generalEventsDelegate: State<GeneralActivityEvents?>,
    private val redirectObjectDelegate: State<RedirectObject?>,
    private val scaffoldState: ScaffoldState
) : suspend (CoroutineScope) -> Unit {
    /**
     * The receiver scope1 is not used, and the notification branch launches on the scope passed to
     * the constructor instead.
     */
    override suspend fun invoke(scope1: CoroutineScope) {
        when (generalEventsDelegate.value) {
            GeneralActivityEvents.REDIRECT -> {
                // A redirect is acted on only once, because the fields are reset below after
                // loading; a repeated REDIRECT event with redirected already true does nothing.
                if (redirectObjectDelegate.value!!.redirected.not()) {
                    // Load the page to return to first, if one is set, then the destination
                    if (redirectObjectDelegate.value!!.beforeRedirect != null) {
                        // An empty beforeRedirect is handled like null, so a URL is loaded before
                        // the destination only when it is non-empty.
                        if (redirectObjectDelegate.value!!.beforeRedirect != "") {
                            browserViewModel.currentWebView.value?.loadUrl(redirectObjectDelegate.value!!.beforeRedirect!!)
                        }
                    }
                    browserViewModel.currentWebView.value?.loadUrl(redirectObjectDelegate.value!!.destination)
                    // These resets run even when there is no current web view and both loadUrl
                    // calls were skipped by the safe call.
                    redirectObjectDelegate.value!!.redirected = true
                    redirectObjectDelegate.value!!.beforeRedirect = null
                    redirectObjectDelegate.value!!.destination = ""
                }
            }
            GeneralActivityEvents.NOTIFICATION -> {
                val notificationExtras = generalViewModel.generalNotificationExtras.value
                val localNotification =
                    notificationViewModel.getNotificationDataByType(notificationExtras.event)
                // Sound plays only for a known type whose config is 1 while the ringer is in
                // normal mode. An unmatched type still reaches the launch below.
                localNotification?.also {
                    if (it.config == 1) {
                        if (GeneralUtils.isDeviceInRingerNormalMode(context)) {
                            notificationViewModel.playSound(it)
                        }
                    }
                }

                // This is launched without awaiting it, so refreshGeneralEvent below runs without
                // waiting for the notification action.
                scope.launch {
                    NotificationDisplayCoroutine(
                        notificationExtras,
                        scaffoldState,
                        context,
                        browserViewModel
                    )
                }
            }
            GeneralActivityEvents.LOGOUT -> {
                val title = context.applicationContext.getString(R.string.settings_logout_confirmation)
                val text = context.applicationContext.getString(R.string.settings_logout_message)
                val textPositive = context.applicationContext.getString(R.string.settings_yes)
                val textNegative = context.applicationContext.getString(R.string.settings_no)
                // This only shows the dialog; what happens on Yes or No is left to the
                // LogoutConfirmed and LogoutCancelled event objects.
                appViewModel.showTornDialog(
                    DialogContent(
                        title = title,
                        text = text,
                        buttonConfirm = textPositive,
                        onConfirmEvent = LogoutConfirmed(appViewModel),
                        onCancelEvent = LogoutCancelled(appViewModel),
                        buttonCancel = textNegative
                    )
                )
            }
            GeneralActivityEvents.LOGOUT_WITHOUT_CONFIRMATION -> {
                appViewModel.logout()
            }
            GeneralActivityEvents.NOTIFICATION_SETTINGS_UPDATE -> {
                notificationViewModel.updateView()
                appViewModel.updateSettings()
            }
            else -> {}
        }
        // Runs after every branch, including the empty else for null or unhandled events.
        generalViewModel.refreshGeneralEvent()
    }
}
