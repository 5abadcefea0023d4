/*
 * Holds two composable content bodies, chosen by _kind and fed from first and second. Kind 0 walks
 * the string list held by first and, for each string, passes text from e_2.e and a handler built
 * from the AdminViewModel and that string to d0.d_2.b. Any other kind makes one A4.x_2.b call for
 * target, with a callback built from target and the content object. Both kinds reuse the value
 * returned by L unless a key check or a k.a result calls for a new one, which is then passed to
 * j0.
 */
package app.task2

import com.lanvaria.tornv2301860.model.AdminViewModel
import app.state.H_2
import app.state.Y0
import app.state.k
import app.state.l_2
import q0.e_2
import y.x_2

class LambdaContent(@JvmField val _kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : v9.f_2 {
    override fun invoke(column: Any?, arg: Any?, arg1: Any?): Any? {
        return when (_kind) {
            0 -> {
                (column as G.v_2)
                val composer = arg as l_2
                val changed = (arg1 as Number).toInt()
                // The body is skipped via R only when bit 0x10 is set, bit 0x01 is clear and A()
                // reports true; e.g. changed = 16 gives 16 and 0x11 = 16, while changed = 17 gives
                // 17 and always renders.
                if ((changed and 0x11) == 16 && (composer as H_2).A()) {
                    (composer as H_2).R()
                } else {
                    val servers = (first as Y0).value as List<*>
                    val viewModel = second as AdminViewModel
                    servers.forEachIndexed { _, item ->
                        val server = item as String
                        val text = e_2.e(1931220789, AppServices(server, 0), composer)
                        val impl = composer as H_2
                        impl.Y(-1031100986)
                        // The non-short-circuit or runs both h and f on every pass, so both keys
                        // are checked even when the first already reports a change.
                        val keysChanged = impl.h(viewModel) or impl.f(server)
                        var remembered = impl.L()
                        // A new handler is built only when a key changed or L returned k.a;
                        // otherwise the earlier instance is reused.
                        if (keysChanged || remembered === k.a) {
                            remembered = B.D_2(21, viewModel, server)
                            impl.j0(remembered)
                        }
                        val onClick = remembered as v9.a_2
                        impl.p(false)
                        d0.d_2.b(text, onClick, null, false, null, null, composer, 6)
                    }
                }
                Unit
            }
            else -> {
                (column as x_2)
                val composer = arg as l_2
                val target = first as d7.c_2
                val modifier = G.b_2.o(w0.l_2(S.l_2(target, 4)), 0.0f, 0.0f, 3)
                val alignment = w0.b_2.A
                val impl = composer as H_2
                impl.Y(838170547)
                val content = second as q0.d_2
                val contentChanged = impl.f(content)
                var remembered = impl.L()
                // Same reuse rule as kind 0, but keyed only on content: target is not checked, so
                // a new target with the same content keeps the old callback.
                if (contentChanged || remembered === k.a) {
                    remembered = R3.n_2(22, target, content)
                    impl.j0(remembered)
                }
                val callback = remembered as v9.c_2
                impl.p(false)
                A4.x_2.b(modifier, null, null, null, alignment, null, false, null, callback, composer, 196608)
                Unit
            }
        }
    }
}
