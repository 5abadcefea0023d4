/*
 * Boolean callback that saves the checked value into a shared MutableState and then opens two
 * drawers: a standalone DrawerState and the ScaffoldState's drawer.
 */
package com.lanvaria.tornv2301860.ui.screens

import androidx.compose.material.DrawerState
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class OpenDrawersSettingsHandler(
        private val scope: CoroutineScope,
        private val appSettings: MutableState<Boolean>,
        private val drawerState: DrawerState,
        private val scaffoldState: ScaffoldState
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        // The state is written before anything is launched, so readers of appSettings see the new
        // value even if opening a drawer never finishes.
        appSettings.value = isChecked

        scope.launch {
            // The two opens run in order in one coroutine, so the scaffold drawer opens only after
            // this one's open returns.
            drawerState.open()
            scaffoldState.drawerState.open()
        }
    }
}
