package app.event

import androidx.compose.material.DrawerState
import androidx.compose.material.ScaffoldState

/**
 * Calls [DrawerState.a] on [drawerState], then on the drawer of [scaffoldState].
 */
suspend fun ReloadAllCoroutine(
    scaffoldState: ScaffoldState,
    drawerState: DrawerState
) {
    // The scaffold drawer call starts only after the first call returns.
    drawerState.a()
    scaffoldState.drawerState.a()
}
