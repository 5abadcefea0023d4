/*
 * Supplies the two slider slot lambdas, picked by [type] and shared as THUMB and TRACK, which both
 * read TornColors from LocalPalette through the composer and draw with its primary color. The
 * thumb passes C_2.d, built from a 14f modifier, the primary color and e_2.a, to m_2.a. The track
 * builds colors with y0_2.c from primary, TornColors.inactiveTrack and u_2.i, then hands them with
 * a 5f modifier to y0_2.a.
 */
package app.ui.dialogs

import B.C_2

import D0.u_2

import G.m_2

import M.e_2

import androidx.compose.foundation.layout.b_2

import app.theme.LocalPalette
import app.theme.TornColors

import app.ui.compose.H0_2
import app.ui.compose.y0_2

import app.state.H_2
import app.state.l_2

import w0.n_2

// Slider content lambdas; [type] 0 draws the thumb, 1 the track.
class ComposeLambda(@JvmField val type: Int) : (H0_2, l_2, Int) -> Unit {
    override fun invoke(sliderState: H0_2, composer: l_2, changed: Int) {
        when (type) {
            0 -> {
                // Masking with 0x11 gives 16 only when bit 0x10 is set and bit 0x01 is clear; only
                // then, and when A() is true, R() runs instead of drawing.
                if ((changed and 0x11) == 16 && (composer as H_2).A()) {
                    (composer as H_2).R()
                } else {
                    val modifier = b_2.h(n_2.a, 14f)
                    val composerImpl = composer as H_2
                    composerImpl.Y(487959140)
                    val colors = composerImpl.j(LocalPalette) as TornColors
                    composerImpl.p(false)
                    m_2.a(C_2.d(modifier, colors.primary, e_2.a), composer, 0)
                }
            }
            else -> {
                var flags = changed
                // When neither bit of 6 is set, flags are derived: bit 8 chooses h over f for
                // sliderState, and a true result adds 4, a false one adds 2.
                if ((flags and 6) == 0) {
                    flags = flags or (if (if ((flags and 8) == 0) (composer as H_2).f(sliderState) else (composer as H_2).h(sliderState)) 4 else 2)
                }
                if ((flags and 0x13) == 18 && (composer as H_2).A()) {
                    (composer as H_2).R()
                } else {
                    val sliderDefaults = y0_2.a
                    val modifier = b_2.c(n_2.a, 5f)
                    val composerImpl = composer as H_2
                    composerImpl.Y(487959140)
                    val colors = composerImpl.j(LocalPalette) as TornColors
                    composerImpl.p(false)
                    val activeColor = colors.primary
                    val inactiveColor = TornColors.inactiveTrack
                    val baseColor = u_2.i
                    // Only bits 0xe of the derived flags are forwarded, merged into the fixed
                    // 0x6006038.
                    sliderDefaults.a(
                        sliderState, modifier, false,
                        y0_2.c(0L, activeColor, baseColor, inactiveColor, baseColor, composer, 993),
                        null, null, 0f, 0f, composer, 0x6006038 or (flags and 0xe), 228,
                    )
                }
            }
        }
    }

    companion object {
        @JvmField
        val THUMB = ComposeLambda(0)

        @JvmField
        val TRACK = ComposeLambda(1)
    }
}
