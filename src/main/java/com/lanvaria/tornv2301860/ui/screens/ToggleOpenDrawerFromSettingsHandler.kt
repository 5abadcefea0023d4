/*
 * Stores isSettingsEvent in the shared MutableState before any drawer moves. It then opens the
 * standalone drawer and afterwards the scaffold drawer in a coroutine launched on the given scope,
 * returning at once.
 */
package com.lanvaria.tornv2301860.ui.screens

import androidx.compose.material.DrawerState
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ToggleOpenDrawerFromSettingsHandler(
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
