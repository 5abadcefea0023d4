package com.lanvaria.tornv2301860.data

import androidx.compose.ui.graphics.Color
import com.lanvaria.tornv2301860.enums.ToolbarItems

/** One button of the browser toolbar; isEnabled picks the active icon style, color its tint. */
data class ToolbarItem(
    val type: ToolbarItems,
    val icon: Int,
    val isEnabled: Boolean,
    val isVisible: Boolean,
    val color: Color? = null,
    val onClick: () -> Unit,
)
