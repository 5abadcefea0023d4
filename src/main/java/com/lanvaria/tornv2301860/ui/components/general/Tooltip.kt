/*
 * Shows a short text in a white box with rounded corners and a shadow, floating in a popup beside
 * the calling layout's top-end corner. The text is drawn in the caller's color, or a theme grey by
 * default.
 */
package com.lanvaria.tornv2301860.ui.components.general

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.lanvaria.tornv2301860.ui.theme.TornColors

@Composable
fun Tooltip(text: String, textColor: Color = TornColors.grey_dark_2) {
    // Empty text returns before any popup is created, so nothing is shown.
    if (text.isEmpty()) return
    // The offset is in pixels, so it shifts the box 50 px right of and 50 px above the parent's
    // top-end corner, whatever the screen density.
    Popup(
        alignment = Alignment.TopEnd,
        offset = IntOffset(50, -50)
    ) {
        // Draw a rectangle shape with rounded corners inside the popup
        Row(
            Modifier
                .padding(horizontal = 16.dp, vertical = 16.dp)
                .shadow(elevation = 4.dp, shape = RoundedCornerShape(7.dp), clip = true),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The outer row's shadow clips to the rounded shape, so this white background shows
            // rounded corners too.
            Row(
                modifier = Modifier
                    .background(Color.White),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Padding inside the white area keeps the text clear of the rounded edges.
                Text(
                    text = text,
                    modifier = Modifier
                        .padding(horizontal = 15.dp, vertical = 10.dp),
                    color = textColor
                )
            }
        }
    }
}
