/*
 * Fills the drawer with one of two settings panels, chosen by a MutableState that the caller owns
 * and can change. The panel sits in a full-size, light-grey column that scrolls vertically.
 */
package com.lanvaria.tornv2301860.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.model.NotificationViewModel
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.ui.components.app.TornNotificationSettings
import com.lanvaria.tornv2301860.ui.components.app.TornSettings
import com.lanvaria.tornv2301860.ui.theme.TornColors

/**
 * The drawer of the app screen: the settings when [appSettings] is true, the notification
 * settings otherwise. It is laid out left to right inside the right-to-left scaffold.
 */
@Composable
internal fun AppScreenDrawer(
    appViewModel: AppViewModel,
    browserViewModel: BrowserViewModel,
    generalActivity: GeneralActivity,
    notificationViewModel: NotificationViewModel,
    appSettings: MutableState<Boolean>
) {
    // Overriding LocalLayoutDirection applies only to this subtree; without it, the panels' rows,
    // start paddings and text alignment would be mirrored.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // The order matters: the background is painted over the whole area, and the padding comes
        // after verticalScroll, so it moves with the content instead of staying fixed at the
        // edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(TornColors.grey_ultra_light)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 15.dp, vertical = 10.dp)
        ) {
            // Reading .value here subscribes this composable to the state, so flipping it
            // elsewhere swaps the panel on the next recomposition.
            if (appSettings.value) {
                TornSettings(appViewModel, browserViewModel, generalActivity)
            } else {
                TornNotificationSettings(notificationViewModel)
            }
        }
    }
}
