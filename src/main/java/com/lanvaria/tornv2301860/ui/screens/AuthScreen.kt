package com.lanvaria.tornv2301860.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.lanvaria.tornv2301860.data.RedirectObject
import com.lanvaria.tornv2301860.model.AuthViewModel
import com.lanvaria.tornv2301860.ui.Routes
import com.lanvaria.tornv2301860.ui.components.auth.AuthBanner
import com.lanvaria.tornv2301860.ui.components.auth.AuthBottomAction
import com.lanvaria.tornv2301860.ui.components.auth.AuthLogin
import com.lanvaria.tornv2301860.ui.components.auth.AuthRegistration
import com.lanvaria.tornv2301860.ui.components.auth.AuthStarter
import com.lanvaria.tornv2301860.ui.components.auth.WelcomeMessage
import com.lanvaria.tornv2301860.ui.components.general.TornCircularProgress
import com.lanvaria.tornv2301860.ui.theme.TornColors
import java.util.Calendar
import kotlinx.coroutines.flow.StateFlow

@Composable
fun AuthScreen(navController: NavHostController, redirectObject: StateFlow<RedirectObject>) {
    // Taken from the composition and passed to the ViewModel factory below, so it is only used
    // when the ViewModel is first created.
    val context = LocalContext.current
    // This controller belongs to this screen only and switches between the starter, login and
    // registration pages, while navController moves the app away from the auth flow as a whole.
    val nestedNavController = rememberNavController()

    // The factory runs only when no AuthViewModel is stored yet for the current
    // ViewModelStoreOwner, so later recompositions reuse the same instance and the context,
    // controller and redirect flow captured here stay those of the first call.
    val authViewModel: AuthViewModel = viewModel(
        factory = viewModelFactory {
            initializer { AuthViewModel(context, navController, redirectObject) }
        }
    )

    // The nested back stack entry is read as state, so the footer at the bottom recomposes
    // whenever the inner page changes.
    val state by nestedNavController.currentBackStackEntryAsState()
    // Mirrors the ViewModel's loading flow, so the progress indicator below appears and disappears
    // as that flow changes.
    val loading by authViewModel.loading.collectAsState()
    BackHandler(false) {}
    // Runs on every recomposition to hand the ViewModel the latest outer controller, since the one
    // captured by the factory is fixed at creation.
    authViewModel.updateNavController(navController)

    Box(modifier = Modifier.fillMaxSize()) {
        if (loading) {
            TornCircularProgress()
        }

        Box(modifier = Modifier.fillMaxSize())
        {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .background(color = TornColors.grey_light),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Banner and welcome message sit outside the NavHost, so they stay in place while
                // the inner pages change beneath them.
                AuthBanner()
                WelcomeMessage(authViewModel)
                Spacer(modifier = Modifier.height(10.dp))

                // The login and registration pages receive the same authViewModel as the welcome
                // message, so they share its state and loading flag.
                NavHost(
                    modifier = Modifier.fillMaxSize(),
                    navController = nestedNavController,
                    startDestination = Routes.AuthStarter.route,
                ) {
                    // The starter page only gets the nested controller, so it can move to the
                    // other inner pages but cannot reach the ViewModel.
                    composable(Routes.AuthStarter.route) { AuthStarter(nestedNavController) }
                    composable(Routes.AuthLogin.route) {
                        AuthLogin(nestedNavController, authViewModel)
                    }

                    composable(Routes.AuthRegistration.route) {
                        AuthRegistration(
                            nestedNavController,
                            authViewModel
                        )
                    }
                }

                Spacer(modifier = Modifier.weight(1f))
                Spacer(modifier = Modifier.height(15.dp))
                Row(
                    modifier = Modifier
                        .background(color = TornColors.grey_light)
                        .padding(top = 10.dp, bottom = 20.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The route is null until the nested graph has a current entry; then no branch
                    // below matches and the footer row stays empty.
                    val route = state?.destination?.route
                    when (route) {
                        Routes.AuthStarter.route -> {
                            // The end year is read from the device calendar each time this branch
                            // composes, so the range always ends at the device's current year.
                            Text(
                                "© 2004-${Calendar.getInstance()[Calendar.YEAR]} TORN LTD",
                                modifier = Modifier.fillMaxWidth(),
                                color = Color.Gray,
                                fontSize = 16.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                        // On the login page the footer offers registration, and on the
                        // registration page it offers login, so the two pages link to each other.
                        Routes.AuthLogin.route -> {
                            AuthBottomAction(
                                "Don't have an account yet?",
                                "Join here!",
                            ) {
                                // navigate adds a new entry each time, so going login,
                                // registration, login leaves three inner entries on the nested
                                // back stack.
                                nestedNavController.navigate(Routes.AuthRegistration.route)
                            }
                        }
                        Routes.AuthRegistration.route -> {
                            AuthBottomAction(
                                "Already have a character",
                                "Login here!"
                            ) { nestedNavController.navigate(Routes.AuthLogin.route) }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(15.dp))
            }
        }
    }
}

/**
 * Has no body, so this preview renders an empty frame.
 */
@Preview
@Composable
fun AuthScreenPreview() {
}

@Preview(showBackground = true)
@Composable
fun AuthStarterPreview() {
    // A fresh controller with no graph is enough to draw the starter page, but its buttons have no
    // destinations to reach in the preview.
    AuthStarter(rememberNavController())
}
