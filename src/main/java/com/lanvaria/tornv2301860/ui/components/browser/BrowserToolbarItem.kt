/*
 * Renders one square browser toolbar button from a ToolbarItem. Tapping runs the item's own action
 * and then requests haptic feedback through the current Android context. The item's isEnabled flag
 * picks one of two icon styles, and only an active item may override its tint.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvaria.tornv2301860.data.ToolbarItem
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.ui.theme.TornColors
import app.browser3.AppHelper

/**
 * iconSize sets both the height and the width of the touch area, 45dp by default, and the icon is
 * centred inside it.
 */
@Composable
fun BrowserToolbarItem(
    item: ToolbarItem,
    viewModel: BrowserViewModel,
    iconSize: Dp = 45.dp
) {
    // One interaction source is remembered across recompositions and shared by the indication and
    // clickable modifiers, so both react to the same presses.
    val source = remember { MutableInteractionSource() }
    // The context is read during composition because the click lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current

    // Every tap runs item.onClick() first and haptic feedback second, whether or not the item is
    // active.
    Box(
        modifier = Modifier
            .height(iconSize)
            .width(iconSize)
            .indication(source, ripple())
            .clickable(
                interactionSource = source,
                indication = ripple(bounded = true, color = TornColors.colorAccent),
                onClick = {
                    item.onClick()
                    AppHelper.vibrate(context)
                },
            ),
    ) {
        // An active item gets a fixed 17dp icon height and uses item.color when it is non-null,
        // falling back to toolbar_active_item otherwise.
        if (item.isEnabled) {
            Icon(
                painter = painterResource(id = item.icon),
                contentDescription = item.type.toString(),
                modifier = Modifier
                    .align(Alignment.Center)
                    .height(17.dp),
                tint = (item.color ?: TornColors.toolbar_active_item),
            )
        } else {
            // An inactive item keeps the icon's default size and always uses the inactive tint,
            // ignoring item.color.
            Icon(
                painter = painterResource(id = item.icon),
                contentDescription = item.type.toString(),
                modifier = Modifier.align(Alignment.Center),
                tint = TornColors.toolbar_inactive_item,
            )
        }
    }
}
