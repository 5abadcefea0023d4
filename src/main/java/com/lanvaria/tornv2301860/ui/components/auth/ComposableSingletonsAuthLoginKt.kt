package com.lanvaria.tornv2301860.ui.components.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each object val is set once, so both contents are shared rather than rebuilt.
 */
object ComposableSingletonsAuthLoginKt {

    internal val lambda1: @Composable RowScope.() -> Unit = ComposableSingletonsAuthLoginKt1.content

    internal val lambda2: @Composable RowScope.() -> Unit = ComposableSingletonsAuthLoginKt2.content
}
