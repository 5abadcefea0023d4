/*
 * Shows the entry screen for authentication: a filled login button, a divider labelled "or" and an
 * outlined button for creating a new character, stacked from the top and aligned to the start
 * edge. Each button only asks the supplied NavHostController to navigate to a route from Routes.
 * Nothing here keeps state; the caller owns the controller and its graph.
 */
package com.lanvaria.tornv2301860.ui.components.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController

import com.lanvaria.tornv2301860.ui.Routes
import com.lanvaria.tornv2301860.ui.components.general.HorizontalDoubleColorDivider
import com.lanvaria.tornv2301860.ui.components.general.buttons.TornFilledButton
import com.lanvaria.tornv2301860.ui.components.general.buttons.TornOutlinedButton

@Composable
fun AuthStarter(navController: NavHostController) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TornFilledButton("login", {
            // Routes.AuthLogin.route has to be a destination in the controller's graph for this
            // navigation to succeed.
            navController.navigate(Routes.AuthLogin.route)
        })

        HorizontalDoubleColorDivider("or")

        // Trailing lambda so the button's color and size keep their defaults
        TornOutlinedButton("create new character") {
            navController.navigate(Routes.AuthRegistration.route)
        }
    }
}

@Preview
@Composable
fun AuthStarterPreview() {
    // The preview builds its own controller, so taps here reach no real destinations.
    val navController = rememberNavController()
    AuthStarter(navController)
}
