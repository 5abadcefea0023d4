/*
 * Draws a square-cornered icon toggle whose colours show an on/off state; the caller owns that
 * state and passes it in as isActive. When active, the icon is white on the caller's activeTint.
 * When inactive, it is dark grey on white. A tap runs the caller's onClick and then fires haptic
 * feedback.
 */
package com.lanvaria.tornv2301860.ui.components.general.buttons

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.lanvaria.tornv2301860.ui.theme.TornColors
import app.browser3.AppHelper

@Composable
fun NotificationStatusButton(
    icon: Int,
    activeTint: Color,
    isActive: Boolean,
    contentDescription: String,
    onClick: () -> Unit
) {
    // Active uses white so the icon stays visible on the coloured activeTint background.
    val iconTint = if (isActive) {
        Color.White
    } else {
        TornColors.grey_dark
    }
    val backgroundColor = if (isActive) {
        activeTint
    } else {
        TornColors.white
    }

    // Context is read here during composition because the click lambda runs outside composition
    // and cannot read LocalContext itself.
    val context = LocalContext.current
    IconButton(
        onClick = {
            onClick()
            AppHelper.vibrate(context)
        },
        modifier = Modifier
            .border(
                width = 1.dp,
                color = TornColors.grey_dark_3,
                shape = RoundedCornerShape(5.dp)
            )
            .background(
                backgroundColor,
                shape = RoundedCornerShape(5.dp)
            )
    ) {
        Icon(
            painter = painterResource(id = icon),
            contentDescription = contentDescription,
            modifier =  Modifier,
            tint = iconTint
        )
    }
}
