package com.lanvaria.tornv2301860.data

/**
 * One switch of the settings drawer: [setting] is the state shown, [action] gets the new state,
 * [init] runs each time the row is composed.
 */
data class SettingsItem(
    val name: String,
    val title: String,
    val setting: Boolean,
    val isVisible: Boolean = true,
    val action: (Boolean) -> Unit,
    val init: () -> Unit = {},
)
