/*
 * Builds the app's top-level navigation graph with three destinations: no internet, auth and the
 * main app. All three share one nav controller, so each screen can move the user to another route.
 */
package com.lanvaria.tornv2301860.ui.screens

import android.content.pm.ActivityInfo
import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanvaria.tornv2301860.adapters.BrowserPagerAdapter
import com.lanvaria.tornv2301860.data.RedirectObject
import com.lanvaria.tornv2301860.model.GeneralViewModel
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.ui.Routes
import com.lanvaria.tornv2301860.ui.components.app.NoInternet
import kotlinx.coroutines.flow.StateFlow

@Composable
fun GeneralScreen(
    generalActivity: GeneralActivity,
    redirectObject: StateFlow<RedirectObject>,
    generalViewModel: GeneralViewModel,
    browserPagerAdapter: BrowserPagerAdapter,
) {
    val controller = rememberNavController()
    // The view model picks the first route. NavHost reads startDestination when it builds the
    // graph.
    NavHost(
        navController = controller,
        startDestination = generalViewModel.getStartNavigationRoute().route,
    ) {
        composable(Routes.AppNoInternet.route) {
            NoInternet(
                generalActivity,
                controller
            )
        }
        composable(Routes.Auth.route) {
            // Locks the activity to portrait while the auth destination is composed, on every
            // recomposition.
            generalActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            AuthScreen(controller, redirectObject)
        }
        // The main app screen gets the activity, view model, redirect flow and pager adapter
        // passed straight through.
        composable(Routes.App.route) {
            AppScreen(
                controller,
                generalActivity,
                generalViewModel,
                redirectObject,
                browserPagerAdapter
            )
        }
    }
}
