/*
 * Draws a large, medium-weight grey section title for settings screens, with a fixed 20.dp top and
 * 15.dp end padding and no start padding. The caller can change the gap below the title through
 * paddingBottom, which is 20.dp when omitted.
 */
package com.lanvaria.tornv2301860.ui.components.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvaria.tornv2301860.ui.theme.TornColors

@Composable
fun SettingsHeader(title: String, paddingBottom: Dp = 20.dp) {
    Text(
        title,
        modifier = Modifier.padding(start = 0.dp, end = 15.dp, top = 20.dp, bottom = paddingBottom),
        color= TornColors.grey_dark_0d7,
        fontSize = 30.sp,
        fontWeight = FontWeight.Medium
    )
}
