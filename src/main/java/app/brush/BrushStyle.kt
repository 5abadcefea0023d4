/*
 * Wraps a brush value and alpha as an InitCallback that exposes the value as its source and defers
 * to a fallback when it equals the unset default.
 */
package app.brush

import app.graphics.BrushSource
import app.graphics.BrushValue
import app.graphics.PreferencesHolder

internal data class BrushStyle(
    val value: BrushValue,
    override val alpha: Float
) : InitCallback {
    override val duration: Long get() {
        PreferencesHolder.channelIndex
        return PreferencesHolder.oldestChannelData
    }

    override val source: BrushSource get() = value

    /**
     * The generated data-class equals compares against BrushDefaults.Unset; only on a match is o()
     * invoked.
     */
    override infix fun resolve(o: () -> InitCallback): InitCallback =
        this.takeUnless { it == BrushDefaults.Unset } ?: o()

    override fun plus(other: InitCallback): InitCallback = super.plus(other)
}
