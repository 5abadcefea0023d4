/*
 * Draws a padded Material 3 snackbar with an icon at the start and white message text beside it,
 * both top-aligned in a row. It only lays out content; showing, timing and dismissing it are up to
 * whatever hosts it.
 */
package com.lanvaria.tornv2301860.ui.components.general

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.SnackbarDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.ui.theme.TornColors

/**
 * The background defaults to the Material (not Material 3) snackbar color, and the accent passed
 * as content color tints the icon.
 */
@Composable
fun TornSnackBar(
    drawableRes: Int = R.drawable.s_ic_message,
    message: String,
    containerColor: Color = SnackbarDefaults.backgroundColor,
) {
    Snackbar(
        modifier = Modifier.padding(15.dp),
        containerColor = containerColor,
        contentColor = TornColors.colorAccent
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Padding is applied after the 50dp size, so the icon draws 35dp wide with a 15dp gap
            // before the text; it has no content description.
            Icon(
                painter = painterResource(drawableRes),
                contentDescription = null,
                modifier = Modifier
                    .width(50.dp)
                    .height(50.dp)
                    .padding(end = 15.dp)
            )
            Text(
                text = message,
                color = Color.White
            )
        }
    }
}
