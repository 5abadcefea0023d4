/*
 * Draws a thin vertical divider for Glance widget rows, choosing the dark or light drawable
 * according to WidgetHelper.isDarkTheme on the current context.
 */
package com.lanvaria.tornv2301860.widgets.ui.components.elements

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.padding
import androidx.glance.layout.width
import com.lanvaria.tornv2301860.R
import app.widget3.WidgetHelper

@Composable
fun CooldownDivider() {
    val context = LocalContext.current
    val divider = if (WidgetHelper.isDarkMode(context)) R.drawable.widget_cooldown_dark_devider
    else R.drawable.widget_cooldown_light_devider

    // The outer box is 3dp wide, fills the row height and insets it by 5dp at top and bottom. The
    // inner box paints the chosen drawable across the remaining height.
    Box(
        modifier = GlanceModifier
            .fillMaxHeight()
            .width(3.dp)
            .padding(vertical = 5.dp)
    ) {
        Box(
            modifier = GlanceModifier
                .fillMaxHeight()
                .background(ImageProvider(divider)),
            content = {}
        )
    }
}
