/*
 * Shows a loading indicator: a thin orange spinning ring followed by a "Loading ..." label. It is
 * drawn in a popup, so it floats over the calling layout without taking space in it.
 */
package com.lanvaria.tornv2301860.ui.components.general

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.lanvaria.tornv2301860.ui.theme.TornColors
import com.lanvaria.tornv2301860.ui.theme.TornTypography

@Composable
fun TornCircularProgress() {
    // With default arguments the popup sits at the parent's top-start corner with no offset.
    Popup() {
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No progress value is passed, so the ring spins without end instead of filling toward
            // a fraction.
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(horizontal = 5.dp),
                color = TornColors.fireOrange,
                strokeWidth = 2.dp,
                strokeCap = StrokeCap.Round
            )
            // Only the font size comes from the theme's small label style; all other text styling
            // keeps its defaults.
            Text(
                text = "Loading ...",
                modifier = Modifier.padding(horizontal = 3.dp),
                fontSize = TornTypography.labelSmall.fontSize
            )
        }
    }
}
