/*
 * Wraps caller-supplied widget content in a fixed 57dp rounded tile whose gradient background
 * follows WidgetHelper.isDarkMode, and tapping anywhere on the tile opens GeneralActivity.
 */
package com.lanvaria.tornv2301860.widgets.ui.components.layouts

import android.content.ComponentName
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.size
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.ui.GeneralActivity
import app.widget3.WidgetHelper

@Composable
fun OneCooldown(
    content: @Composable (() -> Unit)
) {
    val context = LocalContext.current
    // The check runs on each composition, so the tile picks up the current dark or light gradient
    // whenever the widget is redrawn.
    val backgroundModifier = if (WidgetHelper.isDarkMode(context)) {
        GlanceModifier.background(ImageProvider(R.drawable.widget_cooldown_gradient_background_dark))
    } else {
        GlanceModifier.background(ImageProvider(R.drawable.widget_cooldown_gradient_background_light))
    }

    // The size is fixed, so content larger than 57dp does not grow the tile.
    Column(
        modifier = GlanceModifier
            .size(57.dp)
            .appWidgetBackground()
            .then(backgroundModifier)
            .cornerRadius(15.dp)
            .clickable(actionStartActivity(
                ComponentName(context, GeneralActivity::class.java)
            )),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Children are centred horizontally only, and the default vertical alignment stacks them
        // from the top.
        content()
    }
}
