package com.lanvaria.tornv2301860.data

import java.util.UUID

/**
 * One browser tab: its page and title. intID is the pager's stable item id (0 = not given yet), id
 * the key the tab list is saved under.
 */
data class TabData(
    var intID: Long = 0,
    var url: String = "",
    var name: String = "",
    var id: String = UUID.randomUUID().toString(),
)
