/*
 * Kinds 0 and 3 call i, kind 1 calls j, and all other kinds, 2, 4 and 5 included, call g. The
 * argument must be a d0_2 or the cast throws, and every case returns Unit.
 */
package app.shadow

import U0.d0_2
import U0.e0_2

// Places [placeable] with zero offsets; [kind] selects which placement call is used.
class DrawLambda(@JvmField val placeable: e0_2, @JvmField val kind: Int) : (Any?) -> Any? {
    override fun invoke(it: Any?): Any = when(kind) {
        0 -> {
            d0_2.i(it as d0_2, placeable, 0, 0)
            Unit
        }; 1 -> {
            d0_2.j(it as d0_2, placeable, 0, 0)
            Unit
        }; 2 -> {
            d0_2.g(it as d0_2, placeable, 0, 0)
            Unit
        }; 4 -> {
            d0_2.g(it as d0_2, placeable, 0, 0)
            Unit
        }; 5 -> {
            d0_2.g(it as d0_2, placeable, 0, 0)
            Unit
        }; 3 -> {
            d0_2.i(it as d0_2, placeable, 0, 0)
            Unit
        }; else -> {
            d0_2.g(it as d0_2, placeable, 0, 0)
            Unit
        }
    }
}
