package app.event

import androidx.compose.material.DrawerState
import androidx.compose.material.ScaffoldState

/**
 * Calls [DrawerState.b] on [drawerState], then on the drawer of [scaffoldState].
 */
suspend fun ReloadPrimaryCoroutine(
    scaffoldState: ScaffoldState,
    drawerState: DrawerState
) {
    // The scaffold drawer call starts only after the first call returns.
    drawerState.b()
    scaffoldState.drawerState.b()
}
