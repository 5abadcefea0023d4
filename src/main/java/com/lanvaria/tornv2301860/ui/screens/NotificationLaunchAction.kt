package com.lanvaria.tornv2301860.ui.screens

import android.content.Context
import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarResult
import com.lanvaria.tornv2301860.data.NotificationObject
import com.lanvaria.tornv2301860.enums.RedirectUrl
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.services.ServerService
import kotlinx.coroutines.CoroutineScope

/**
 * Shows a push received while the app is open as a snackbar, once; its "Open" action loads the
 * page of the push's event in the current tab.
 */
class NotificationLaunchAction(
    private val notificationObject: NotificationObject,
    private val scaffoldState: ScaffoldState,
    private val context: Context,
    private val browserViewModel: BrowserViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (notificationObject.notified) return
        notificationObject.notified = true
        val result = scaffoldState.snackbarHostState.showSnackbar(
            "${notificationObject.title}: ${notificationObject.message}",
            actionLabel = "Open",
            duration = SnackbarDuration.Short
        )
        if (result == SnackbarResult.ActionPerformed) {
            val url = ServerService(context).getServerUrl() + RedirectUrl.findByType(notificationObject.event)
            browserViewModel.currentWebView.value?.loadUrl(url)
        }
    }
}
