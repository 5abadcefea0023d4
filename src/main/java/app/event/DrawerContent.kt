/*
 * Supplies the scaffold's drawer body by passing the view models, the activity and the shared tab
 * state unchanged to DrawerPanel. It wraps the panel so its children are measured and placed left
 * to right even under a right-to-left locale.
 */
package app.event

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.model.NotificationViewModel
import com.lanvaria.tornv2301860.ui.GeneralActivity
import app.drawer.DrawerPanel
import app.state.TabState

/**
 * Scaffold drawer content, always laid out left to right.
 */
@Composable fun ColumnScope.DrawerContent(
    mainViewModel: AppViewModel,
    browserViewModel: BrowserViewModel,
    activity: GeneralActivity,
    notificationViewModel: NotificationViewModel,
    event: MutableState<TabState>
) {
    // The overridden direction applies only to composables inside this block, so the rest of the
    // scaffold keeps the device's own direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        DrawerPanel(mainViewModel, browserViewModel, activity, notificationViewModel, event)
    }
}
