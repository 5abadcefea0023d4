/*
 * Closes the standalone drawer and then the scaffold's drawer, in that order, inside one coroutine
 * launched on the given scope, so the caller returns before either close finishes.
 */
package com.lanvaria.tornv2301860.ui.screens

import androidx.compose.material.DrawerState
import androidx.compose.material.ScaffoldState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CloseDrawerHandler(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val scaffoldState: ScaffoldState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            drawerState.close()
            scaffoldState.drawerState.close()
        }
    }
}
