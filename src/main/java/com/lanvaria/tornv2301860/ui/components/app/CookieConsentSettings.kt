/*
 * Shows one labelled switch for each entry in the view model's cookie consent map and sends each
 * toggle back through updateCookieConsent. The map is read as Compose state, so the rows recompose
 * whenever the view model publishes a new map. The switches keep no state of their own.
 */
package com.lanvaria.tornv2301860.ui.components.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.ui.theme.TornColors

@Composable
fun CookieConsentSettings(appViewModel: AppViewModel) {
    // Each switch only moves once the view model emits an updated map, because checked is read
    // from this collected value.
    val cookieConsent by appViewModel.cookieConsent.collectAsState()

    Column (
        modifier = Modifier
            .background(color = TornColors.grey_dark)
            .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 10.dp)
    ) {
        // Rows follow the map's own iteration order, and an empty map leaves just the dark column
        // with its 10 dp bottom padding.
        cookieConsent.entries.forEach { cookie ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the label all the width the switch does not use, which keeps
                // every switch at the right edge.
                Text(
                    text = cookie.key,
                    modifier = Modifier.weight(1f),
                    style = TextStyle(
                        color = TornColors.white,
                        fontSize = 14.sp
                    )
                )
                // The callback captures this row's key, so switching a row off calls
                // updateCookieConsent with that key and false.
                Switch(
                    checked = cookie.value,
                    onCheckedChange = {
                        appViewModel.updateCookieConsent(cookie.key, it)
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = TornColors.colorAccent,
                        uncheckedThumbColor = TornColors.grey_light_2
                    )
                )
            }
        }
    }
}
