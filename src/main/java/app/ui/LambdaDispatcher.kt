/*
 * Acts as a single two-argument function whose behavior is picked by `kind`, using the three
 * captured values together with the call arguments `a` and `b`. Kinds 1, 3, 6 and 7, and every
 * value not matched by 0 to 7, forward their captures and `a` to one rendering call. Kind 0
 * advances a shared float accumulator, kind 4 starts an OffsetJob, and kind 2 runs a guarded
 * composer block. Kind 5 alone returns a Float; every other kind returns Unit.
 */
package app.ui

import android.content.Context
import app.io.CommonUtils
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.ui.GeneralActivity
import containers.ContainerViews
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import lists.ListViews
import motion.OffsetJob
import notices.NoticeViews
import panels.PanelState

class LambdaDispatcher(
    @JvmField val arg0: Any?,
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
    @JvmField val kind: Int
) : (Any?, Any?) -> Any? {

    // The leading int is not read; the remaining arguments are only ordered differently
    constructor(unused: Int, kind: Int, arg0: Any?, arg1: Any?, arg2: Any?) : this(arg0, arg1, arg2, kind)

    /**
     * Each branch casts the captures and call arguments to the types its kind expects, so a
     * capture that does not match `kind` throws ClassCastException; `b` is read only by kinds 2
     * and 5.
     */
    override fun invoke(a: Any?, b: Any?): Any? {
        when (kind) {
            0 -> {
                // ref.element holds what earlier calls already consumed, so only the new part of
                // `a` is converted and dispatched, and the amount returned is added back; for
                // example, ref 10 and a 25 dispatch 15, and a returned 12 leaves ref at 22.
                val ref = arg0 as Ref.FloatRef
                val spec0 = arg1 as DecaySpec
                val scope = arg2 as ScrollSession
                val priorVelocity = a as Float
                val fromVel = spec0.applyDirection(spec0.packDelta(priorVelocity - ref.element))
                val inner = scope.spec
                val nextVel = spec0.unpackDelta(spec0.removeDirection(inner.dispatchScroll(inner.scrollTarget, fromVel, 1)))
                ref.element += nextVel
                return Unit
            }

            1 -> {
                val modifier = arg0 as w0.q_2
                val args = arg1 as Y.j0_2
                val content = arg2 as q0.d_2
                val composer = a as g0.l_2
                N.X_2.g(modifier, args, content, composer, g0.r_2.F(385))
                return Unit
            }

            2 -> {
                val modifier = arg0 as w0.q_2
                val state = arg1 as g0.b0_2
                val content = arg2 as q0.d_2
                val comp = a as g0.l_2
                val flags = b as Int
                // changed is false only when the low two bits equal 2, so flags 6 gives false and
                // flags 3 gives true.
                val changed = (flags and 3) != 2
                val hr = comp as app.state.H_2
                if (hr.O(flags and 1, changed)) {
                    var p1 = hr.L()
                    // The callback is built once and stored through hr.j0, so later passes get it
                    // back from hr.L() instead of the g0.k.a sentinel.
                    if (p1 === g0.k.a) {
                        p1 = StateCallback(state, 4)
                        hr.j0(p1)
                    }
                    val wrapped = U0.x_2.m(modifier, p1 as Function1<Any?, Unit>)
                    val modField = G.m_2.d(w0.b_2.a, true)
                    val kh = hr.T
                    // Folds the 64-bit hr.T into an int by xoring its two halves, so 0x1_00000002
                    // gives 3.
                    val keyD = (kh xor (kh ushr 32)).toInt()
                    val rootD = hr.l()
                    val modWith = w0.a_2.c(comp, wrapped)
                    val factory = W0.f_2.b
                    // After hr.c0(), hr.S picks hr.k(factory) or hr.m0(), and the D and z writes
                    // plus content.invoke must all run before hr.p(true).
                    hr.c0()
                    if (hr.S) {
                        hr.k(factory)
                    } else {
                        hr.m0()
                    }
                    g0.r_2.D(comp, modField, W0.f_2.e)
                    g0.r_2.D(comp, rootD, W0.f_2.d)
                    g0.r_2.D(comp, keyD, W0.f_2.f)
                    g0.r_2.z(comp, W0.f_2.g)
                    g0.r_2.D(comp, modWith, W0.f_2.c)
                    content.invoke(comp, 0)
                    hr.p(true)
                } else {
                    hr.R()
                }
                return Unit
            }

            3 -> {
                val state = arg0 as PanelState
                val holder = arg1 as t0.d_2
                val content = arg2 as q0.d_2
                val composer = a as g0.l_2
                ContainerViews.container(state, holder, content, composer, g0.r_2.F(385))
                return Unit
            }

            4 -> {
                val scope = arg0 as H9.y_2
                val pager = arg1 as z.g0_2
                val state = arg2 as PanelState
                val slide = a as Float
                H9.B_2.z(scope, null, null, OffsetJob(slide, pager, state, null), 3)
                return Unit
            }

            5 -> {
                val anchors = arg0 as LinkedHashMap<Any?, Any?>
                val gapBetween = arg1 as Function2<Any?, Any?, Any?>
                val density = arg2 as t1.d_2
                val from = a as Float
                val to = b as Float
                val gap = density.Q((gapBetween.invoke(h9.z_2.J(from, anchors), h9.z_2.J(to, anchors)) as Z.k0_2).a)
                // Moves from toward to by gap, so from 100, to 300 and gap 40 give 140, while from
                // 300 and to 100 give 260; when from equals to, signum is 0 and from comes back
                // unchanged.
                return Math.signum(to - from) * gap + from
            }

            6 -> {
                val first = arg0 as String
                val second = arg1 as String
                val onAction = arg2 as Function0<Unit>
                val composer = a as g0.l_2
                NoticeViews.notice(first, second, onAction, composer, g0.r_2.F(55))
                return Unit
            }

            7 -> {
                val items = arg0 as ArrayList<Any?>
                val header = arg1 as q0.d_2
                val row = arg2 as q0.d_2
                val composer = a as g0.l_2
                ListViews.itemList(items, header, row, composer, g0.r_2.F(433))
                return Unit
            }

            else -> {
                val ctxBridge = arg0 as Context
                val bvmBridge = arg1 as BrowserViewModel
                val mainBridge = arg2 as GeneralActivity
                val composerBridge = a as g0.l_2
                CommonUtils.browserContent(ctxBridge, bvmBridge, mainBridge, composerBridge, g0.r_2.F(1))
                return Unit
            }
        }
    }
}
