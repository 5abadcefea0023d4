/*
 * Callback that takes a Boolean, stores it in the shared Compose state holder, and then opens the
 * scaffold's drawer.
 */
package com.lanvaria.tornv2301860.ui.screens

import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AppSettingsToggleHandler(
        private val scope: CoroutineScope,
        private val appSettings: MutableState<Boolean>,
        private val scaffoldState: ScaffoldState
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        appSettings.value = isChecked

        // Opening the drawer suspends, so it runs in a coroutine on the given scope and invoke
        // returns without waiting for it.
        scope.launch {
            scaffoldState.drawerState.open()
        }
    }
}
