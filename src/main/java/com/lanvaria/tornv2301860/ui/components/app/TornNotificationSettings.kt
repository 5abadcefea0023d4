/*
 * Lists notification settings under a "Notifications" header, with one NotificationItem for each
 * entry in the view model's notificationItems state. Because that state is collected, the list
 * redraws whenever the view model emits a new list.
 */
package com.lanvaria.tornv2301860.ui.components.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lanvaria.tornv2301860.model.NotificationViewModel

@Composable
fun TornNotificationSettings(viewModel: NotificationViewModel) {
    val notificationItems by viewModel.notificationItems.collectAsState()
    // This call is not wrapped in remember, so it runs again on every recomposition, and every
    // item receives the same list.
    val soundItems = viewModel.prepareSoundItems() // Prepare the list of sound selections

    SettingsHeader("Notifications")

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        for (item in notificationItems) {
            NotificationItem(item,soundItems,viewModel)
        }
    }
}
