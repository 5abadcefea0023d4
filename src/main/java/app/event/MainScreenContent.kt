/*
 * Renders the bottom sheet body: fixed spacing around a small rounded handle, then one panel
 * chosen by the current TabState value. Because event is a MutableState read during composition,
 * changing it elsewhere recomposes this content and swaps the panel. The settings tab waits on the
 * activity's enabled flow, and the admin tab shows content only to an admin user.
 */
package app.event

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import android.content.Context
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.ui.GeneralActivity
import app.state.TabState
import app.io.AppPreferences
import com.lanvaria.tornv2301860.utils.AdminUtils
import app.screens.SettingsScreen
import app.admin.AdminPanelContent
import app.theme.TornColors

/**
 * Bottom sheet content: a drag handle followed by the panel for the selected [TabState].
 */
@Composable fun ColumnScope.MainScreenContent(
    event: MutableState<TabState>,
    activity: GeneralActivity,
    browserViewModel: BrowserViewModel,
    mainViewModel: AppViewModel,
    context: Context
) {
    Spacer(modifier = Modifier.height(10.dp))
    // Drag handle
    Box(modifier = Modifier.size(60.dp, 5.dp).background(TornColors.sheetHandle, RoundedCornerShape(16)).align(Alignment.CenterHorizontally).padding(top = 5.dp))
    Spacer(modifier = Modifier.height(10.dp))
    when (event.value) {
        TabState.SETTINGS -> {
            // collectAsState subscribes to the activity's enabled flow, so this recomposes from
            // the spinner to SettingsScreen as soon as the flow emits true.
            val enabled by activity.enabled.collectAsState()
            if (enabled) { SettingsScreen(activity,browserViewModel) } else {
                // While the flag is false, a centered spinner in a 100 dp tall full-width box
                // holds the space.
                Box(modifier = Modifier.fillMaxWidth().height(100.dp).padding(15.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
        }
        // For a non-admin user this branch renders nothing below the handle; it does not fall back
        // to another tab.
        TabState.ADMIN -> if (AdminUtils.isCurrentUserAdmin(context.applicationContext)) { AdminPanelContent(mainViewModel,browserViewModel,activity) }
        TabState.GENERAL -> AppPreferences.renderSettingsPanel(context,browserViewModel,activity)
    }
}
