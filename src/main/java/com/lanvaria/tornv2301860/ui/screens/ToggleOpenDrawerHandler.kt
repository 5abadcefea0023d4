/*
 * Stores the argument in the shared settings flag, then opens two drawers in one coroutine
 * launched on the given scope. The scaffold drawer opens only after the first open call returns,
 * and the function itself returns immediately.
 */
package com.lanvaria.tornv2301860.ui.screens

import androidx.compose.material.DrawerState
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ToggleOpenDrawerHandler(
    private val scope: CoroutineScope,
    private val appSettingsDelegate: MutableState<Boolean>,
    private val drawerState: DrawerState,
    private val scaffoldState: ScaffoldState
) : (Boolean) -> Unit {
    override fun invoke(isSettingsEvent: Boolean) {
        appSettingsDelegate.value = isSettingsEvent
        scope.launch {
            drawerState.open()
            scaffoldState.drawerState.open()
        }
    }
}
