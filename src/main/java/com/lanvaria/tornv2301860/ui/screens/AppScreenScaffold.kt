/*
 * Builds the main screen as a Material scaffold, with AppScreenDrawer in the drawer and a browser
 * pager stacked above a toolbar in the body. The function owns no state of its own; the caller
 * passes in every view model, state holder and the coroutine scope. When the body composes, it
 * registers drawer open and close lambdas with both AppViewModel and BrowserViewModel, so code in
 * those models can move the drawer. A launched effect hands the current general event and redirect
 * state to BrowserViewModel.setRedirect.
 */
package com.lanvaria.tornv2301860.ui.screens

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.DrawerState
import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import com.lanvaria.tornv2301860.data.RedirectObject
import com.lanvaria.tornv2301860.data.ToolbarItem
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.model.GeneralActivityEvents
import com.lanvaria.tornv2301860.model.GeneralViewModel
import com.lanvaria.tornv2301860.model.NotificationViewModel
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.ui.components.browser.BrowserToolbar
import com.lanvaria.tornv2301860.ui.components.browser.BrowserViewPager
import com.lanvaria.tornv2301860.ui.theme.TornColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both the scaffold's own drawerState and the separate drawerState parameter go to every drawer
 * helper, so they must refer to the drawer this screen shows.
 */
@Composable
internal fun AppScaffoldContent(
    scaffoldState: ScaffoldState,
    appViewModel: AppViewModel,
    browserViewModel: BrowserViewModel,
    generalActivity: GeneralActivity,
    notificationViewModel: NotificationViewModel,
    appSettings: MutableState<Boolean>,
    generalEvents: State<GeneralActivityEvents?>,
    generalViewModel: GeneralViewModel,
    scope: CoroutineScope,
    context: Context,
    redirectObject: State<RedirectObject?>,
    drawerState: DrawerState,
    toolbarItems: State<List<ToolbarItem>>
) {
    // The snackbar host takes the scaffold's own host state, so snackbars shown through
    // scaffoldState appear here.
    Scaffold(
        scaffoldState = scaffoldState,
        snackbarHost = { SnackbarHost(it) },
        drawerContent = {
            AppScreenDrawer(
                appViewModel = appViewModel,
                browserViewModel = browserViewModel,
                generalActivity = generalActivity,
                notificationViewModel = notificationViewModel,
                appSettings = appSettings
            )
        },
        // The drawer can only be swiped while it is already open
        drawerGesturesEnabled = scaffoldState.drawerState.isOpen
    ) { padding ->
        LaunchedEffect(generalEvents.value) {
            // The effect is keyed on generalEvents.value, so each new event cancels any run still
            // in progress and starts this call again; a repeated equal value does not restart it.
            browserViewModel.setRedirect(
                generalViewModel = generalViewModel,
                notificationViewModel = notificationViewModel,
                scope = scope,
                appViewModel = appViewModel,
                context = context,
                generalEvents = generalEvents,
                redirectObject = redirectObject,
                scaffoldState = scaffoldState
            )
        }
        // The browser area is always laid out left-to-right
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // These setters run on every recomposition of this content, so each view model always
            // holds lambdas that capture the latest scope, appSettings and drawer states.
            appViewModel.setOpenDrawer(
                openDrawer(
                    scope = scope,
                    appSettings = appSettings,
                    drawerState = drawerState,
                    scaffoldState = scaffoldState
                )
            )
            // Unlike the browser close callback, this passes scope to closeDrawer and does not
            // launch a coroutine here.
            appViewModel.setCloseDrawer(
                closeDrawer(
                    scope = scope,
                    drawerState = drawerState,
                    scaffoldState = scaffoldState
                )
            )
            // The browser view model gets its own open and close helpers, which are separate from
            // the app view model's.
            browserViewModel.setOpenDrawer(
                openBrowserDrawer(
                    scope = scope,
                    appSettings = appSettings,
                    drawerState = drawerState,
                    scaffoldState = scaffoldState
                )
            )
            browserViewModel.setCloseDrawer {
                // The close is launched in scope, so the callback returns at once and the drawer
                // closes in that coroutine; if scope is cancelled, the close does not run.
                scope.launch {
                    closeBrowserDrawer(
                        drawerState = drawerState,
                        scaffoldState = scaffoldState
                    )
                }
            }
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // weight(1f) gives the pager row all the height left after the toolbar is
                // measured, which keeps the toolbar at the bottom of the screen.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(TornColors.grey_dark_2),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    BrowserViewPager(generalActivity)
                }
                // The toolbar reads toolbarItems.value here, so a change to the item list
                // recomposes this content.
                BrowserToolbar(
                    toolbarItems.value,
                    browserViewModel
                )
            }
        }
    }
}

/** The drawer handlers the view models call; true opens the settings, false the notifications. */
internal fun openDrawer(
    scope: CoroutineScope,
    appSettings: MutableState<Boolean>,
    drawerState: DrawerState,
    scaffoldState: ScaffoldState
): (Boolean) -> Unit = ToggleOpenDrawerFromSettingsHandler(scope, appSettings, drawerState, scaffoldState)

internal fun closeDrawer(
    scope: CoroutineScope,
    drawerState: DrawerState,
    scaffoldState: ScaffoldState
): () -> Unit = CloseDrawerHandler(scope, drawerState, scaffoldState)

internal fun openBrowserDrawer(
    scope: CoroutineScope,
    appSettings: MutableState<Boolean>,
    drawerState: DrawerState,
    scaffoldState: ScaffoldState
): (Boolean) -> Unit = ToggleOpenDrawerHandler(scope, appSettings, drawerState, scaffoldState)

internal suspend fun CoroutineScope.closeBrowserDrawer(
    drawerState: DrawerState,
    scaffoldState: ScaffoldState
) = CloseDrawerAction(drawerState, scaffoldState).invoke(this)
