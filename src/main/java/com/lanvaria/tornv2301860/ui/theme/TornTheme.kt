/*
 * Picks a Material colour scheme, republishes its primary and secondary colours through a static
 * composition local, and wraps the content in MaterialTheme; TornTheme.colors reads that local
 * back.
 */
package com.lanvaria.tornv2301860.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Without a TornTheme above, readers get Gray46 and White. Because the local is static, providing
 * a new value recomposes the whole subtree.
 */
val LocalTornColors = staticCompositionLocalOf { TornColors(TornColors.Gray46, TornColors.White) }

val TornTypography = Typography()

/**
 * Both schemes set the same primary and secondary colours, so TornTheme.colors is identical in
 * dark and light mode; only the rest of the Material scheme differs.
 */
private val DarkPalette = darkColorScheme(primary = TornColors.Gray46, secondary = Color.DarkGray)
private val LightPalette = lightColorScheme(primary = TornColors.Gray46, secondary = Color.DarkGray)

/**
 * Picks the dark or light palette from the system setting; only its primary and secondary colours
 * reach [TornTheme.colors].
 */
@Composable
fun TornTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val palette = if (darkTheme) DarkPalette else LightPalette
    CompositionLocalProvider(LocalTornColors provides TornColors(palette.primary, palette.secondary)) {
        MaterialTheme(colorScheme = palette, typography = TornTypography, content = content)
    }
}

object TornTheme {
    val colors: TornColors
        /**
         * The getter only reads the local and emits nothing, which is what ReadOnlyComposable
         * allows.
         */
        @Composable
        @ReadOnlyComposable
        get() = LocalTornColors.current
}
