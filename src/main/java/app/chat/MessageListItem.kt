/*
 * A Compose content lambda with two modes chosen by kind, and its three fields hold different
 * types in each mode. Kind 0 renders one row of a FilterEntry list. It builds a dirty mask of
 * changed inputs and, when impl.O allows, emits a clickable layout whose remembered
 * ConnectionReaderTask is rebuilt only when the entry changes, then calls callback to draw the
 * entry. Any other kind shows GeneralScreen.
 */
package app.chat

import B.C_2
import G.m_2
import I.c_2
import K9.a0
import U0.O_2
import V2.v_2
import W0.A_2
import W0.f_2
import com.lanvaria.tornv2301860.ui.GeneralActivity
import filter.FilterEntry
import app.state.H_2
import app.state.k
import app.state.l_2
import app.state.r_2
import screens.GeneralScreen
import w0.a_2
import w0.b_2
import w0.n_2

class MessageListItem(
    private val items: Any,
    private val owner: Any,
    private val callback: Any,
    private val kind: Int,
) : Function4<Any?, Any?, Any?, Any?, Unit> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?) {
        when (kind) {
            0 -> {
                val scope = p1 as c_2
                val position = (p2 as Number).toInt()
                val composer = p3 as l_2
                val changed = (p4 as Number).toInt()
                var dirty = changed
                // A zero bit group means the caller gave no change information for that argument,
                // so it is filled in from the composer: 4 or 2 for scope, and 32 or 16 for
                // position.
                if ((changed and 6) == 0) {
                    dirty = (if ((composer as H_2).f(scope)) 4 else 2) or changed
                }
                if ((changed and 0x30) == 0) {
                    dirty = dirty or if ((composer as H_2).d(position)) 32 else 16
                }
                // This is false only when bit 0 is clear and bits 1, 4 and 7 are set. With changed
                // = 0x80 and both checks false, dirty = 0x80|2|16 = 146, so the result is false.
                // With changed = 0, dirty = 18 and the result stays true.
                val parametersChanged = (dirty and 0x93) != 146
                val impl = composer as H_2
                if (impl.O(dirty and 1, parametersChanged)) {
                    val entry = (items as List<*>)[position] as FilterEntry
                    impl.Y(54313738)
                    impl.Y(1110131700)
                    val entryChanged = impl.h(entry)
                    var onClick = impl.L()
                    // the click handler is remembered per entry
                    if (entryChanged || onClick === k.a) {
                        onClick = ConnectionReaderTask(owner as FilterableItemList, entry)
                        impl.j0(onClick)
                    }
                    impl.p(false)
                    val modifier = C_2.g(n_2.a, false, null, onClick as () -> Any, 15)
                    val measurePolicy: O_2 = m_2.d(b_2.a, false)
                    val keyHash = impl.T
                    // Folds the 64-bit key into an Int. For 0x1_0000_0002, xor with its ushr 32
                    // (which is 1) gives 0x1_0000_0003, and the low 32 bits give 3.
                    val hash = (keyHash xor (keyHash ushr 32)).toInt()
                    val localMap = impl.l()
                    val materialized = a_2.c(composer, modifier)
                    val constructor: A_2 = f_2.b
                    impl.c0()
                    if (impl.S) {
                        impl.k(constructor)
                    } else {
                        impl.m0()
                    }
                    r_2.D(composer, measurePolicy, f_2.e)
                    r_2.D(composer, localMap, f_2.d)
                    r_2.D(composer, hash, f_2.f)
                    r_2.z(composer, f_2.g)
                    r_2.D(composer, materialized, f_2.c)
                    (callback as q0.d_2).invoke(entry, composer, 0)
                    impl.p(true)
                    impl.p(false)
                } else {
                    impl.R()
                }
            }
            else -> {
                (items as GeneralActivity).requestedOrientation = 1
                GeneralScreen.content(owner as v_2, callback as a0, p3 as l_2, 0)
            }
        }
    }
}
