/*
 * No-argument callback that closes both the standalone DrawerState and the scaffold's drawer, and
 * does the same work as CloseDrawersHandler.
 */
package com.lanvaria.tornv2301860.ui.screens

import androidx.compose.material.DrawerState
import androidx.compose.material.ScaffoldState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class CloseDrawersMenuHandler(
        private val scope: CoroutineScope,
        private val drawerState: DrawerState,
        private val scaffoldState: ScaffoldState
) : () -> Unit {
    override fun invoke() {
        closeDrawers()
    }

    private fun closeDrawers() {
        // Both closes run in order inside a single coroutine, so the scaffold drawer begins
        // closing only after the first drawer has closed.
        scope.launch {
            drawerState.close()
            scaffoldState.drawerState.close()
        }
    }
}
