/*
 * Adds a drawBehind modifier that paints a horizontal line across the composable's full width,
 * sitting just inside its bottom edge.
 */
package com.lanvaria.tornv2301860.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Draws a line of [strokeWidth] along the bottom edge. */
fun Modifier.bottomBorder(strokeWidth: Dp, color: Color): Modifier = drawBehind {
    val width = strokeWidth.toPx()
    // The line's centre is half a stroke above the bottom, so the whole stroke stays inside the
    // bounds; for example, a 2px stroke on a 100px-tall box is drawn at y = 99.
    val y = size.height - width / 2
    drawLine(color, Offset(0f, y), Offset(size.width, y), width)
}
