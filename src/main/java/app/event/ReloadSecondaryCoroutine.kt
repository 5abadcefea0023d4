package app.event

import androidx.compose.material.ScaffoldState
import Z.L0_2

/**
 * Calls [L0_2.b] on [sheetState], then [androidx.compose.material.DrawerState.a] on the drawer of [scaffoldState].
 */
suspend fun ReloadSecondaryCoroutine(
    scaffoldState: ScaffoldState,
    sheetState: L0_2
) {
    // The drawer call starts only after sheetState.b() returns.
    sheetState.b()
    scaffoldState.drawerState.a()
}
