/*
 * Renders a flat, borderless text button with an icon placed to the left of a label, both in one
 * colour. The caller supplies the icon resource and the label text, plus an optional colour and
 * font size. The button is fixed at 50dp tall with 10dp rounded corners and has no elevation.
 */
package com.lanvaria.tornv2301860.ui.components.general.buttons

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.TextButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvaria.tornv2301860.ui.theme.TornColors

/**
 * onClick defaults to a no-op, so a caller that leaves it out gets a button that reacts visually
 * but does nothing.
 */
@Composable
fun TornButtonWithIcon(
    onClick: () -> Unit = {},
    image: Int,
    text: String,
    color: Color = TornColors.white,
    fontSize: TextUnit = 16.sp
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .height(50.dp)
            .clip(shape = RoundedCornerShape(10.dp)),
        elevation = ButtonDefaults.elevation(
            defaultElevation = 0.dp
        ),
        colors = ButtonDefaults.textButtonColors(
            contentColor = color
        )
    ) {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // The label text doubles as the icon's accessibility description.
            Icon(
                painter = painterResource(id = image),
                contentDescription = text
            )
            Text(
                text = text,
                color = color,
                fontSize = fontSize,
            )
        }
    }
}
