/*
 * Closes the standalone drawer, then the scaffold drawer, suspending in the caller's coroutine
 * until both close calls return; the receiver scope is unused.
 */
package com.lanvaria.tornv2301860.ui.screens

import androidx.compose.material.DrawerState
import androidx.compose.material.ScaffoldState

import kotlinx.coroutines.CoroutineScope

class CloseDrawerAction(
    private val drawerState: DrawerState,
    private val scaffoldState: ScaffoldState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
        scaffoldState.drawerState.close()
    }
}
