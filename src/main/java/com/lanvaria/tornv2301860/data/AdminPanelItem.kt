package com.lanvaria.tornv2301860.data

import com.lanvaria.tornv2301860.enums.AdminPanelItems

/** One row of the admin panel; rows of a higher [group] are set apart by a divider. */
data class AdminPanelItem(
    val name: AdminPanelItems,
    val title: String,
    val image: Int,
    val group: Int,
    val action: () -> Unit,
)
