/*
 * Draws one full-width, 56 dp tall admin row that shows only the title in the accent colour and
 * calls the given action when tapped.
 */
package com.lanvaria.tornv2301860.ui.components.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvaria.tornv2301860.ui.theme.TornColors

@Composable
fun AdminItem(title: String, image: Int, action: () -> Unit, isVisible: Boolean, group: Int) {
    // The click handler is on the row's modifier, so a tap anywhere across the row runs action,
    // not just a tap on the text.
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).clickable(onClick = action)
    ){
        Text(
            text = title,
            modifier = Modifier.align(Alignment.CenterVertically),
            color = TornColors.colorAccent
        )
    }
}
