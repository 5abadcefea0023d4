/*
 * Gathers three color callbacks from AuthDefaults and two objects from AppServices, and wraps the
 * three colors in one AuthClientFactory palette. Equality compares the palette, typography and
 * shapes. The hash mixes the individual color fields with typography and shapes.
 */
package app.theme2

import auth2.AuthClientFactory
import app.auth.AuthDefaults
import app.core.ErrorRunnable
import app.diagnostics.DiagnosticsCallback

/**
 * Holder class for all theme-related objects.
 */
class ThemeColors {
    val lightColors: DiagnosticsCallback = AuthDefaults.lightColors
    val darkColors: DiagnosticsCallback = AuthDefaults.darkColors
    val surfaceColors: DiagnosticsCallback = AuthDefaults.surfaceColors
    val typography: ErrorRunnable = AppServices.typography
    val shapes: ErrorRunnable = AppServices.shapes
    /**
     * Built once at construction from the same three instances held in the fields above.
     */
    val palette: AuthClientFactory = AuthClientFactory(
        lightColors = lightColors,
        darkColors = darkColors,
        surfaceColors = surfaceColors
    )

    // Equality is based on the combined palette and the two service objects
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ThemeColors) {
            return false
        }
        if (palette != other.palette) {
            return false
        }
        if (typography != other.typography) {
            return false
        }
        if (shapes != other.shapes) {
            return false
        }
        return true
    }

    /**
     * Standard 31-multiplier accumulation over five fields; Int overflow simply wraps.
     */
    override fun hashCode(): Int {
        var result = lightColors.hashCode()
        result = 31 * result + darkColors.hashCode()
        result = 31 * result + surfaceColors.hashCode()
        result = 31 * result + typography.hashCode()
        result = 31 * result + shapes.hashCode()
        return result
    }
}
