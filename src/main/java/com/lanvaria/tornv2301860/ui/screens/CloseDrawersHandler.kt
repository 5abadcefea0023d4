/*
 * No-argument callback that closes two drawers: a separate DrawerState and the drawer inside the
 * ScaffoldState.
 */
package com.lanvaria.tornv2301860.ui.screens

import androidx.compose.material.DrawerState
import androidx.compose.material.ScaffoldState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class CloseDrawersHandler(
        private val scope: CoroutineScope,
        private val drawerState: DrawerState,
        private val scaffoldState: ScaffoldState
) : () -> Unit {
    override fun invoke() {
        closeDrawers()
    }

    private fun closeDrawers() {
        // Both closes run one after the other in a single launched coroutine, so invoke returns at
        // once.
        scope.launch {
            // This close starts only after the first close returns; if the coroutine is cancelled
            // first, this drawer stays open.
            drawerState.close()
            scaffoldState.drawerState.close()
        }
    }
}
