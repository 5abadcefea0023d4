/*
 * Runs one of 29 numbered bodies or a fallback, and each body casts captured and the argument to
 * its own types. A kind paired with the wrong captured value therefore fails with
 * ClassCastException only when invoked. The bodies cover graphics-layer setup, drawing, alignment
 * lines, inset rulers, handle removal, pong timeouts and ContentValues for a group channel. Most
 * return Unit; 11 and 25 return true, 22 returns a Boolean, 12 and 14 to 16 return their call's
 * result, and the fallback may return null.
 */
package app.shadow

import D0.M_2
import D0.P_2
import H9.g0_2
import J0.D_2
import J9.t_2
import Q0.N_2
import U0.v0_2
import U0.w0_2
import U0.x0_2
import W0.G0_2
import W0.H_2
import W0.I_2
import W0.L_2
import X0.C0_2
import X0.y0_2
import X0.z0_2
import X6.v_2
import X6.w_2
import android.content.ContentValues
import android.content.res.Resources
import android.graphics.Rect
import android.os.CancellationSignal
import android.view.View
import e1.y_2
import app.state.b0_2
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import app.widget2.q_2

// Several single-argument lambdas merged into one class; [kind] selects the body, [captured] is its captured value.
class DispatchLambda(@JvmField val captured: Any?, @JvmField val kind: Int) : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = when (kind) {
        0 -> {
            val view = it as I_2
            (captured as R3.n_2).invoke(view)
            view.a()
            Unit
        }

        1 -> {
            // Kind 1 copies the ShadowGraphicsLayerElement's fields onto the scope, scaling
            // elevation by density first, e.g. 4 at density 2.5 gives 10.
            val layerScope = it as M_2
            val layerBlock = captured as ShadowGraphicsLayerElement
            layerScope.h(layerScope.density * layerBlock.elevation)
            layerScope.i(layerBlock.shape)
            layerScope.e(layerBlock.clip)
            layerScope.d(layerBlock.ambientColor)
            layerScope.j(layerBlock.spotColor)
            Unit
        }

        2 -> {
            (captured as t_2).k(null)
            Unit
        }
        3 -> {
            q_2.N(C7.n_2(it as j8.b_2, 2), captured as w_2)
            Unit
        }

        4 -> {
            val layerScope = it as M_2
            val scope = captured as P_2
            layerScope.f(scope.B)
            layerScope.g(scope.C)
            layerScope.c(scope.D)
            layerScope.h(scope.E)
            val shape = scope.F
            // Kind 4 assigns shape and clip directly and ORs each one's change bit into a only
            // when the value differs, e.g. a = 0 with a new shape and a new clip gives 2048 or
            // 524288 = 526336.
            if (layerScope.u != shape) {
                layerScope.a = layerScope.a or 2048
                layerScope.u = shape
            }
            layerScope.k(scope.G_3)
            layerScope.i(scope.H)
            layerScope.e(scope.I)
            layerScope.d(scope.J)
            layerScope.j(scope.K)
            val clip = scope.L
            if (layerScope.B != clip) {
                layerScope.a = layerScope.a or 524288
                layerScope.B = clip
            }
            Unit
        }

        5 -> {
            val drawScope = it as F0.d_2
            val layer = captured as G0.c_2
            val clipPath = layer.l
            // The clip path is used only when n and w_3 are true and l is non-null; otherwise the
            // layer draws unclipped.
            if (layer.n && layer.w_3 && clipPath != null) {
                val drawContext = drawScope.T()
                // previousSize is kept so the finally block passes it to A1.c_2.F even if drawing
                // throws.
                val previousSize = drawContext.M()
                drawContext.G().f()
                try {
                    ((drawContext.b as v_2).b as B1.c_2).G().s(clipPath)
                    layer.c(drawScope)
                } finally {
                    A1.c_2.F(drawContext, previousSize)
                }
            } else layer.c(drawScope); Unit
        }

        6 -> {
            val stateHolder = captured as H2.i_2
            // d and f change under the lock on c, so code that also locks c sees both updates or
            // neither.
            synchronized(stateHolder.c) { stateHolder.d = 5; stateHolder.f = null }; Unit
        }

        7 -> {
            (captured as g0_2).h(null)
            Unit
        }
        8 -> {
            val value = it as D_2
            val handler = captured as J0.c_2
            handler.g(value)
            handler.i?.invoke(value)
            Unit
        }

        9 -> {
            val cause = it as Throwable?
            val owner = captured as N_2
            // After the cause is passed to c's i, c is cleared, so a repeated call does nothing.
            owner.c?.i(cause)
            owner.c = null
            Unit
        }

        10 -> {
            val node = it as W0.a_2
            val alignmentLines = captured as H_2
            // Nodes whose l() is Int.MAX_VALUE add nothing; otherwise, when a().b is set, I() runs
            // before a().i is read.
            if (node.l() != Int.MAX_VALUE) {
                if (node.a().b) node.I()
                for ((key, e) in node.a().i) {
                    H_2.a(alignmentLines, key as U0.a_2, (e as Number).toInt(), node.e())
                }
                // Climbs D from the node's e() up to the e() of alignmentLines.a, adding each
                // level's values; D must stay non-null until then, or !! throws.
                var current = node.e().D!!
                while (current != (alignmentLines.a as W0.a_2).e()) {
                    for (key in alignmentLines.b(current).keys) {
                        H_2.a(alignmentLines, key, alignmentLines.c(current, key), current)
                    }
                    current = current.D!!
                }
            }
            Unit
        }

        11 -> {
            val it1 = captured as h0.e_2
            val o = it as w0.o_2
            it1.b(o)
            true
        }

        12 -> (it as B0.D_2).J0((captured as B0.f_2).a)

        13 -> {
            val rulerScope = it as L_2
            val view = (captured as X0.l_2).C
            // Nothing is written unless t.g() on the inset listener is positive.
            if (view.insetsListener.t.g() > 0) {
                rulerScope.a = true
                val lookaheadDelegate = rulerScope.d
                val parent = lookaheadDelegate.m0()
                // When b matches 9223372034707292159L through t1.k.a, b and c are first filled
                // from parent.
                if (t1.k.a(rulerScope.b, 9223372034707292159L)) {
                    rulerScope.b = q4.g_2.P(parent.s(0L))
                    rulerScope.c = parent.i()
                }
                lookaheadDelegate.p0().T.b()
                val coords = parent.i()
                val compat = view.insetsListener.f
                // coords holds left in its high 32 bits and top in its low 32 bits, e.g.
                // 0x0000000A00000014 gives left 10 and top 20.
                val left: Int =
                    (coords shr 32).toInt()
                val top: Int =
                    (coords and 0xFFFF_FFFF.toLong()).toInt()
                for (type in w0_2.b) {
                    val insets = compat.g(type)!! as x0_2
                    val rulers = type as v0_2
                    w0_2.a(rulerScope, rulers.c, insets.h, left, top)
                    // The f/j and g/k ruler pairs are written only while insets.b holds true.
                    if (insets.b.value as Boolean) {
                        w0_2.a(rulerScope, insets.f, insets.j, left, top)
                        w0_2.a(rulerScope, insets.g, insets.k, left, top)
                    }
                    w0_2.a(rulerScope, rulers.d, insets.i, left, top)
                }
                val mutableScatterMap = view.insetsListener.u
                // Rect number k of the map's first b items feeds the ruler at index k of v, so v
                // needs at least b entries.
                if (mutableScatterMap.i()) {
                    val cutoutRulers = view.insetsListener.v
                    val items = mutableScatterMap.a
                    val count = mutableScatterMap.b
                    for (index in 0 until count) {
                        val state = items[index] as b0_2
                        val ruler = cutoutRulers.get(index) as U0.n_2
                        val rect = state.value as Rect
                        rulerScope.a(ruler.b(), rect.left)
                        rulerScope.a(ruler.d(), rect.top)
                        rulerScope.a(ruler.c(), rect.right)
                        rulerScope.a(ruler.a(), rect.bottom)
                    }
                }
            }; Unit
        }

        14 -> (captured as w.l_2).a((it as e1.q_2).f)
        15 -> X0.L_2.c(it as e1.q_2, captured as Resources)
        16 -> J.u_2(captured as X0.v0_2, 6)

        17 -> {
            // The shared y0_2.b flag lets only the first call, across all instances, reach k;
            // nothing here resets it.
            if (y0_2.b.compareAndSet(false, true)) {
                (captured as J9.e_2).k(Unit)
            }
            Unit
        }

        18 -> {
            val drawScope = it as F0.d_2
            val owner = captured as z0_2
            val canvas = drawScope.T().G()
            // When d is null nothing is drawn; the draw context's c passed with the canvas may be
            // null.
            owner.d?.invoke(canvas, drawScope.T().c as G0.c_2?)
            Unit
        }

        19 -> {
            val handle = it as m1.m_2
            val pending = handle.b
            // A pending b is applied and cleared before the handle is removed.
            if (pending != null) {
                handle.a(pending)
                handle.b = null
            }
            val owner = captured as C0_2
            val handles = owner.d
            val content = handles.a
            val size = handles.c
            var index = 0
            // Linear search with ==; -1 means the handle is absent, and the list stays as it is.
            while (true) {
                if (index >= size) {
                    index = -1
                    break
                }
                if (content[index] as G0_2 == handle) {
                    break
                }
                index++
            }
            if (index >= 0) {
                handles.k(index)
            }
            // The callback fires whenever the list ends empty, even with nothing removed, e.g.
            // size 0 gives index -1 and still calls b.
            if (handles.c == 0) {
                owner.b.invoke()
            }
            Unit
        }

        20 -> {
            val cause = it as j8.b_2
            val client = captured as X7.i_2
            val webSocket = client.d
            // A null d, or a d missing from m, only logs a message.
            val webSocketId = if (webSocket != null) client.m.get(webSocket) as String? else null
            if (webSocketId == null) {
                J7.g_2.c("onPongTimedOut(webSocket: " + client.d + "). Cannot find the webSocket ID.")
            } else {
                // flagCleared is g inverted at this moment, e.g. g false gives true.
                val flagCleared = !client.g.get()
                val additionalMessage = "Server is unreachable because pong timed out by $cause"
                val exception = j8.c_2(800120, "Pong timed out. " + additionalMessage, cause)
                // The error, code 800120 wrapping the cause, goes to executor f with the socket ID
                // and flag rather than being handled here.
                client.f.execute(X7.e_2(client, webSocketId, flagCleared, null, exception))
            }
            Unit
        }

        21 -> {
            (captured as Z5.c_2).cancel(false)
            Unit
        }
        22 -> {
            val entry = it as Map.Entry<*, *>
            val names = captured as Collection<Any?>
            val value = entry.value as View
            names.contains(value.transitionName)
        }

        23 -> {
            // A null argument leaves the signal alone.
            if (it != null) {
                (captured as CancellationSignal).cancel()
            }
            Unit
        }

        24 -> {
            e1.w_2.f(it as y_2, (captured as e1.i_2).a)
            Unit
        }

        25 -> {
            (it as MutableList<Any?>).add((captured as J.N_2).invoke() as Float)
            true
        }
        26 -> {
            val groupChannel = captured as g8.v_2
            // J counts members of v whose c is JOINED, e.g. 3 joined out of 5 gives 3.
            groupChannel.J = groupChannel.v.values.count { member -> (member as S8.a_2).c == S8.d_2.JOINED }
            Unit
        }

        27 -> {
            (it as k8.a_2).a((captured as I7.k).a)
            Unit
        }

        28 -> {
            val groupChannel = it as g8.v_2
            val offsets = captured as LinkedHashMap<Any?, Any?>
            // The entry for custom type O wins over "global"; with neither, the channel is left as
            // it is.
            var offset = offsets.get(groupChannel.O) as Long?
            if (offset == null) {
                offset = offsets.get("global") as Long?
            }
            if (offset != null) {
                val current = groupChannel.N
                val longValue: Long = offset
                // N keeps its a and b and takes the offset as its third value.
                groupChannel.D(g8.z_2(current.a, current.b, longValue), false)
            }
            Unit
        }

        else -> {
            val groupChannel = it as g8.v_2
            val values = captured as ContentValues
            values.put("channel_url", groupChannel.e)
            values.put("created_at", groupChannel.h)
            values.put("has_last_message", if (groupChannel.y() == null) 0 else 1)
            // a() runs between the has_last_message and is_frozen writes, and its result is
            // dropped.
            groupChannel.a()
            values.put("is_frozen", if (groupChannel.m) 1 else 0)
            values.put("is_super", if (groupChannel.y) 1 else 0)
            values.put("is_broadcast", if (groupChannel.z) 1 else 0)
            values.put("is_exclusive", if (groupChannel.A) 1 else 0)
            values.put("is_public", if (groupChannel.B) 1 else 0)
            values.put("custom_type", groupChannel.O)
            values.put("member_count", groupChannel.I)
            values.put("member_state", groupChannel.V.value)
            values.put("channel_name", groupChannel.f)
            val lastMessage = groupChannel.y()
            // Without a last message, created_at is cut from milliseconds to whole seconds, e.g.
            // 1500 gives 1.
            val lastMessageTs: Long = if (lastMessage != null) {
                lastMessage.u
            } else {
                val createdAt = groupChannel.h
                TimeUnit.MILLISECONDS.toSeconds(createdAt)
            }
            values.put("last_message_ts", lastMessageTs)
            // With a.d true and b0 set, the synced_range columns are 0; otherwise B() supplies
            // them, and a null B() writes none of them and makes the case return null.
            if ((groupChannel.a.d as AtomicBoolean).get() && groupChannel.b0) {
                values.put("synced_range_oldest", 0)
                values.put("synced_range_latest", 0)
                values.put("synced_range_prev_done", 0)
                Unit
            } else {
                val syncedRange = groupChannel.B()
                if (syncedRange == null) {
                    null
                } else {
                    values.put("synced_range_oldest", syncedRange.a)
                    values.put("synced_range_latest", syncedRange.b)
                    values.put("synced_range_prev_done", if (syncedRange.c) 1 else 0)
                    Unit
                }
            }
        }
    }
}
