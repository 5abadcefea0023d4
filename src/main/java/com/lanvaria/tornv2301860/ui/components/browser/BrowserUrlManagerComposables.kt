/*
 * Supplies the URL bar's go button content as a RowScope slot: a bold 20sp "GO" in the theme's
 * ultra-light grey, padded 5dp on each side.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvaria.tornv2301860.ui.theme.TornColors

val goButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "GO",
        modifier = Modifier.padding(horizontal = 5.dp),
        color = TornColors.grey_ultra_light,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )
}
