/*
 * Draws a selectable chip: a rounded surface filled with the accent colour when selected and dark
 * grey otherwise, holding the name in white text. It keeps no state of its own. A tap reports the
 * chip's name to onSelectionChanged, and the parent must pass back the new isSelected for the
 * colour to change.
 */
package com.lanvaria.tornv2301860.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanvaria.tornv2301860.ui.theme.TornColors

@Composable
fun NotificationSetting(
    name: String = "Chip",
    isSelected: Boolean = false,
    onSelectionChanged: (String) -> Unit = {}
) {
    // The outer padding spaces chips apart and lies outside the tappable area.
    Surface(
        modifier = Modifier.padding(4.dp),
        shape = MaterialTheme.shapes.medium,
        color = if (isSelected) TornColors.colorAccent else TornColors.grey_dark_2
    ) {
        // The boolean from onValueChange is dropped and only the name is passed up, so the caller
        // decides the new state.
        Row(
            modifier = Modifier.toggleable(
                value = isSelected,
                onValueChange = {
                    onSelectionChanged(name)
                }
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = name,
                modifier = Modifier.padding(8.dp),
                color = Color.White
            )
        }
    }
}
