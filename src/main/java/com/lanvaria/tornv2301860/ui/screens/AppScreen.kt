/*
 * Builds the main app screen: a modal bottom sheet wrapped around the scaffold content, with that
 * content laid out right-to-left. It creates the browser, notification and app view models through
 * factories that capture the activity, context, navigation controller, coroutine scope and sheet
 * state, then passes them and the collected state flows down to AppScaffoldContent. The browser
 * view model's sheet-content value picks the body of the bottom sheet. Sheet visibility is fed
 * back to the browser view model to switch web view accessibility, and a configuration change
 * hides the sheet and closes the scaffold drawer.
 */
package com.lanvaria.tornv2301860.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material.DrawerValue
import androidx.compose.material.ScaffoldState
import androidx.compose.material.rememberDrawerState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.lanvaria.tornv2301860.adapters.BrowserPagerAdapter
import com.lanvaria.tornv2301860.data.RedirectObject
import com.lanvaria.tornv2301860.enums.BottomModalSheetState
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.model.GeneralActivityEvents
import com.lanvaria.tornv2301860.model.GeneralViewModel
import com.lanvaria.tornv2301860.model.NotificationViewModel
import com.lanvaria.tornv2301860.services.VotingService
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.ui.components.admin.AdminPanel
import com.lanvaria.tornv2301860.ui.components.app.BackPressHandler
import com.lanvaria.tornv2301860.ui.components.browser.BrowserUrlManager
import com.lanvaria.tornv2301860.ui.components.donator.DonatorPackList
import com.lanvaria.tornv2301860.ui.components.general.TornDialog
import com.lanvaria.tornv2301860.ui.components.info.SamsungZoomIssueInfo
import com.lanvaria.tornv2301860.ui.theme.TornColors
import com.lanvaria.tornv2301860.utils.AdminUtils
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@Composable
fun AppScreen(
    navController: NavHostController,
    generalActivity: GeneralActivity,
    generalViewModel: GeneralViewModel,
    redirectObject: @JvmSuppressWildcards StateFlow<RedirectObject>,
    browserPagerAdapter: BrowserPagerAdapter
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val scaffoldState: ScaffoldState = rememberScaffoldState()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    // Rejecting HalfExpanded and skipping it leaves the sheet with only two states, Hidden and
    // Expanded.
    val bottomSheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Hidden,
        confirmValueChange = { it != ModalBottomSheetValue.HalfExpanded },
        skipHalfExpanded = true
    )

    // Runs again whenever the configuration changes
    LaunchedEffect(LocalConfiguration.current) {
        // The work goes into the remembered scope rather than the effect's own coroutine, so a
        // further configuration change restarts the effect without cancelling a hide or close
        // animation that is already running.
        coroutineScope.launch {
            bottomSheetState.hide()
            // This closes the drawer owned by scaffoldState, which is a different object from the
            // drawerState created above and passed separately to the scaffold content.
            scaffoldState.drawerState.close()
        }
    }

    // The initializer runs only when the ViewModelStore holds no BrowserViewModel yet; a reused
    // instance gets this composition's activity, scope and sheet state below.
    val browserViewModel: BrowserViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                BrowserViewModel(
                    activity = generalActivity,
                    redirectObject = redirectObject,
                    coroutineScope = coroutineScope,
                    bottomModalSheetState = bottomSheetState,
                )
            }
        })
    val notificationViewModel: NotificationViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                NotificationViewModel(context = context)
            }
        })
    // AppViewModel receives the same browserViewModel instance, so both models act on one browser
    // state.
    val appViewModel: AppViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                AppViewModel(
                    activity = generalActivity,
                    context = context,
                    navController = navController,
                    browserViewModel = browserViewModel,
                )
            }
        })

    // These run on every recomposition because a cached view model can hold an activity, scope,
    // sheet state or navigation controller from an earlier creation, and the activity needs a
    // reference to the current browser view model.
    browserViewModel.activity = generalActivity
    browserViewModel.coroutineScope = coroutineScope
    browserViewModel.bottomModalSheetState = bottomSheetState
    appViewModel.activity = generalActivity
    generalActivity.setBrowserViewModel(browserViewModel)
    appViewModel.updateNavController(navController)
    // The vote prompt decides, once per app screen, whether the toolbar shows its vote button.
    LaunchedEffect(appViewModel) { VotingService(generalActivity, appViewModel).run() }
    LaunchedEffect(browserViewModel) { browserViewModel.showSamsungInfoOnFirstLaunch() }

    val toolbarItems = browserViewModel.toolbarItems.collectAsState()
    // Starts as true and is remembered across recompositions, so changes made further down the
    // tree persist until this composable leaves the composition.
    val settings = remember { mutableStateOf(true) }
    // Flows without a current value need a starting value: NONE for activity events, null for
    // redirect extras and false for the vote dialog flag.
    val generalActivityEvents = generalViewModel.generalEvents.collectAsState(GeneralActivityEvents.NONE)
    val generalActivityExtra = generalViewModel.generalRedirectExtras.collectAsState(null)
    val bottomSheetContent = browserViewModel.bottomModalSheetContent.collectAsState()
    val showVoteDialog = appViewModel.showVoteDialog.collectAsState(false)
    val dialogData = appViewModel.tornDialog.collectAsState()
    val showUrlManager = browserViewModel.showUrlManager.collectAsState()

    // The URL manager is composed only while the flag is true and is removed as soon as the
    // browser view model clears it.
    if (showUrlManager.value) {
        BrowserUrlManager(browserViewModel)
    }
    // The dialog shows whatever tornDialog holds, but only while showVoteDialog is true.
    if (showVoteDialog.value) {
        TornDialog(tornDialog = dialogData.value, appViewModel = appViewModel)
    }

    // Back presses move back in the current web view's history; when no web view is set the safe
    // call skips goBack and the press does nothing.
    BackPressHandler(enabled = true, onBack = {
        val currentWebView = browserViewModel.currentWebView.value
        currentWebView?.goBack()
    })
    // Keyed on visibility, so the effect restarts on every show or hide: opening the sheet passes
    // false and closing it passes true.
    LaunchedEffect(bottomSheetState.isVisible) {
        browserViewModel.setWebViewAccessibility(!bottomSheetState.isVisible)
    }

    // Every sheet body starts with a 60 by 5 dp rounded handle set between two 10 dp spacers, even
    // when the selected branch adds nothing else.
    ModalBottomSheetLayout(
        sheetContent = {
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier
                    .size(60.dp, 5.dp)
                    .background(TornColors.grey_dark_3, RoundedCornerShape(16.dp))
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 5.dp)
            )
            Spacer(Modifier.height(10.dp))

            when (bottomSheetContent.value) {
                BottomModalSheetState.DONATOR -> {
                    // A 100 dp box with a progress spinner is shown until the activity reports
                    // that donator setup has finished, and then the pack list replaces it.
                    val initialSetup = generalActivity.donatorInitializations.collectAsState().value
                    if (initialSetup) {
                        DonatorPackList(generalActivity, browserViewModel)
                    } else if (!initialSetup) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(100.dp)
                                .padding(15.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                }

                // Gets the context, the browser view model and the activity so the info panel can
                // work with both the view model and the activity.
                BottomModalSheetState.SAMSUNG -> {
                    SamsungZoomIssueInfo(
                        context = context,
                        browserViewModel = browserViewModel,
                        activity = generalActivity
                    )
                }

                BottomModalSheetState.ADMIN -> {
                    // Admin status is checked against the application context on every composition
                    // of this branch, and for a non-admin user the sheet holds only the handle.
                    val isAdmin = AdminUtils.isCurrentUserAdmin(context.applicationContext)
                    if (isAdmin) {
                        AdminPanel(browserViewModel, appViewModel, generalActivity)
                    }
                }

                else -> {}
            }
        },
        sheetState = bottomSheetState,
        content = {
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                // Only the scaffold content is given right-to-left direction; the bottom sheet
                // above stays in the inherited direction.
                AppScaffoldContent(
                    scaffoldState = scaffoldState,
                    appViewModel = appViewModel,
                    browserViewModel = browserViewModel,
                    generalActivity = generalActivity,
                    notificationViewModel = notificationViewModel,
                    appSettings = settings,
                    generalEvents = generalActivityEvents,
                    generalViewModel = generalViewModel,
                    scope = coroutineScope,
                    context = context,
                    redirectObject = generalActivityExtra,
                    drawerState = drawerState,
                    toolbarItems = toolbarItems
                )
            }
        }
    )
}

@Preview(showBackground = true)
@Composable
fun AppScreenPreview() {

}
