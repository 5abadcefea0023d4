/*
 * Renders the browser toolbar as one full-width, 47dp black row holding the visible items in list
 * order. Each item is drawn by BrowserToolbarItem with an icon size taken from the view model. A
 * divider may follow each item.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvaria.tornv2301860.data.ToolbarItem
import com.lanvaria.tornv2301860.enums.ToolbarItems
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.ui.theme.TornColors

/**
 * The order of toolbarItems sets the drawing order. browserViewModel is passed unchanged to every
 * item.
 */
@Composable
fun BrowserToolbar(toolbarItems: List<ToolbarItem>, browserViewModel: BrowserViewModel){
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(47.dp)
            .background(TornColors.black),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Read once per composition of the row and shared by all items.
        val itemIconSize = browserViewModel.itemIconSize

        toolbarItems.forEach { item: ToolbarItem ->
            if (item.isVisible) {
                // Push the notification sound item and everything after it to the end of the row
                if (item.type == ToolbarItems.NOTIFICATION_SOUND) {
                    // As the only weighted child, it takes all leftover width. Zero height keeps
                    // the row height unchanged.
                    Spacer(
                        modifier = Modifier
                            .weight(1f)
                            .height(0.dp)
                    )
                }
                BrowserToolbarItem(item = item, browserViewModel, itemIconSize)

                // Every visible item gets a trailing divider except BACK and SETTINGS.
                if(item.type != ToolbarItems.BACK &&
                    item.type != ToolbarItems.SETTINGS) {
                    // Centred on its own, overriding the row's top alignment, so this 27dp line
                    // sits mid-way in the 47dp row.
                    Box(
                        modifier = Modifier
                            .height(27.dp)
                            .width(1.dp)
                            .align(Alignment.CenterVertically)
                            .background(TornColors.toolbarIconDivider)
                    )
                }
            }
        }
    }
}
