/*
 * Shows a full-screen, centred notice that there is no internet connection, with a Retry button
 * below it. The screen keeps no state of its own. Pressing Retry hands the navigation controller
 * back to the activity's connection check, so any navigation after a retry is decided there.
 */
package com.lanvaria.tornv2301860.ui.components.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.ui.components.general.buttons.TornOutlinedButton

@Composable
fun NoInternet(generalActivity: GeneralActivity, navController: NavHostController) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(30.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The message is upper-cased in code, and the explicit 25.sp size takes precedence over
        // the font size in the titleLarge style.
        Text("No internet connection".uppercase(), fontSize = 25.sp, style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(30.dp))

        // Each press runs the check again, so repeated taps start repeated checks.
        TornOutlinedButton("Retry") {
            generalActivity.checkInternetConnection(navController)
        }

    }

}
