/*
 * Wraps the activity back handler so that onBack runs on a back press only while enabled is true.
 */
package com.lanvaria.tornv2301860.ui.components.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
fun BackPressHandler(
    enabled: Boolean,
    onBack: () -> Unit
) {
    BackHandler(enabled = enabled, onBack = onBack)
}
