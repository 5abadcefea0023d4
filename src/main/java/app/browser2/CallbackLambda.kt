/*
 * Packs many unrelated single-argument callbacks into one class: the integer kind picks a branch,
 * and first and second are two captured values that the branch casts to the types it needs. The
 * branches cover tab-layout setup, recording and invalidating tracked scopes, a shutdown hand-off
 * under a lock, a tappable "here" text, auth navigation routes, and several that update a target
 * and return a new object. Kind 9 builds a kind 11 instance, and the two work together: the thread
 * that runs kind 9 is the one on which kind 11 later runs its action directly.
 */
package app.browser2

import G.r0_2
import J3.K_2
import J9.x_2
import K5.l_2
import V2.t_2
import V2.v_2
import W8.m0_2
import auth.AuthDestination
import auth.StarterDestination
import com.google.android.material.tabs.TabLayout
import com.lanvaria.tornv2301860.model.AuthViewModel
import com.lanvaria.tornv2301860.model.DonatorModel
import com.lanvaria.tornv2301860.ui.GeneralActivity
import app.state.D0_2
import app.state.X_2
import app.state.a0
import app.state.q_2
import app.state.x0_2
import h1.g_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import q0.d_2
import u0.u_2
import w.J_2
import z.B0_2
import z.F_2
import z.I_2
import z.g0_2
import z.t0_2
import z.w0_2
import z.y0_2
import z.z0_2
import java.util.concurrent.CancellationException

/** Single-argument callback whose behaviour is selected by [kind]. */
class CallbackLambda(val kind: Int, val first: Any?, val second: Any?) : (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(arg: Any?): Any? = when (kind) {
        0 -> {
            val listeners = first as Array<TabLayout.OnTabSelectedListener?>
            val activity = second as GeneralActivity
            val tabs = arg as TabLayout
            tabs.tabMode = TabLayout.MODE_AUTO
            tabs.tabGravity = TabLayout.GRAVITY_FILL
            // The listener saved by an earlier call is removed before the new one is stored and
            // added, so repeated calls on the same tabs do not stack listeners; slot 0 of the
            // array is the only memory kept between calls.
            listeners[0]?.let { tabs.removeOnTabSelectedListener(it) }
            val listener = l_2(activity, 1)
            listeners[0] = listener
            tabs.addOnTabSelectedListener(listener)
            Unit
        }
        1 -> {
            val tracker = first as a0
            val scope = second as x_2
            tracker.c.add(X_2(scope, arg))
            Unit
        }
        2 -> {
            val changed = first as Set<*>
            val tracker = second as a0
            // Keys that are not in the changed set are ignored, and no lookup is made for them.
            if (changed.contains(arg)) {
                val invalidated = tracker.d
                val scopes = tracker.b.g(arg)
                if (scopes != null) {
                    // The lookup yields either a J_2 holding several entries or a single x_2, and
                    // every entry found is passed to tracker.d.a.
                    if (scopes is J_2) {
                        val elements = scopes.b
                        val metadata = scopes.a
                        val lastIndex = metadata.size - 2
                        if (lastIndex >= 0) {
                            // walk the metadata groups; a slot byte below 0x80 marks a stored element
                            var group = 0
                            while (true) {
                                var slots = metadata[group]
                                if (((slots.inv() shl 7) and slots and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                    // For each group before the last, group - lastIndex is
                                    // negative, its inverse is non-negative and the shift gives 0,
                                    // so all 8 slots are scanned. At group == lastIndex the
                                    // inverse of 0 is -1, the shift gives 1, and only 7 are
                                    // scanned. With lastIndex 2, groups 0 and 1 scan 8 slots and
                                    // group 2 scans 7.
                                    val count = 8 - ((group - lastIndex).inv() ushr 31)
                                    for (slot in 0 until count) {
                                        if ((slots and 0xffL) < 128L) {
                                            // Slot s of group g maps to element index g*8 + s; for
                                            // example, group 1, slot 3 is element 11.
                                            invalidated.a(elements[(group shl 3) + slot] as x_2)
                                        }
                                        // Shifting right by 8 moves the next slot's byte into the
                                        // low 8 bits tested above.
                                        slots = slots shr 8
                                    }
                                    // A count below 8 means the last group has just been scanned,
                                    // so the loop ends here.
                                    if (count != 8) {
                                        break
                                    }
                                }
                                if (group == lastIndex) {
                                    break
                                }
                                group++
                            }
                        }
                    } else {
                        invalidated.a(scopes as x_2)
                    }
                }
            }
            Unit
        }
        3 -> {
            val composition = first as q_2
            val written = second as J_2?
            composition.z(arg)
            written?.a(arg)
            Unit
        }
        4 -> {
            val recomposer = first as D0_2
            val cause = second as Throwable?
            val runnerCause = arg as Throwable?
            synchronized(recomposer.d) {
                // The lock on recomposer.d keeps the cause update and the call with ShutDown
                // together. The runner's failure is attached to the cause as suppressed only when
                // both are present and it is not a CancellationException.
                if (cause != null && runnerCause != null && runnerCause !is CancellationException) {
                    cause.addSuppressed(runnerCause)
                }
                recomposer.f = cause
                recomposer.v.h(null, x0_2.ShutDown)
            }
            Unit
        }
        5 -> {
            val text = first as g_2
            val model = second as DonatorModel
            val offset = arg as Int
            // The same offset is given as start and end, so a tap at offset 12 queries the range
            // 12 to 12 with the string "here"; settings open only when at least one result comes
            // back.
            if (text.b(offset, offset, "here").firstOrNull() != null) {
                model.openSubscriptionSettings()
            }
            Unit
        }
        6 -> {
            val navController = first as v_2
            val authModel = second as AuthViewModel
            val builder = arg as t_2
            // Three routes are registered on the builder; login and registration share
            // AuthDestination and differ only in its last argument, 0 or 1.
            K_2.l(builder, "auth.starter", d_2(2124391754, StarterDestination(navController), true))
            K_2.l(builder, "auth.login", d_2(1385128513, AuthDestination(navController, authModel, 0), true))
            K_2.l(builder, "auth.registration", d_2(1081270978, AuthDestination(navController, authModel, 1), true))
            Unit
        }
        7 -> {
            val state = first as I_2
            val item = second as F_2
            // Unlike the Unit branches, this one returns the r0_2 built from state and item, after
            // passing the item to state.a.b and setting state.b to true.
            state.a.b(item)
            state.b.value = true
            r0_2(8, state, item)
        }
        8 -> {
            val scope = first as CoroutineScope
            val target = second as z0_2
            // UNDISPATCHED starts the coroutine at once on the calling thread and runs it up to
            // its first suspension before launch returns and the new y0_2 is handed back.
            scope.launch(start = CoroutineStart.UNDISPATCHED, block = z.x0_2(target, null))
            y0_2()
        }
        9 -> {
            val owner = first as m0_2
            val scope = second as CoroutineScope
            val thread = Thread.currentThread()
            // The kind 11 callback captures the thread running this branch together with the
            // scope, so actions later given to it run inline on this thread and are launched in
            // the scope when they come from any other thread.
            val listener = u_2(CallbackLambda(11, thread, scope))
            (owner as g0_2).R(listener)
            J.u_2(owner, 11)
        }
        10 -> {
            val target = first as z0_2
            val entry = second as t0_2
            r0_2(10, target, entry)
        }
        11 -> {
            val thread = first
            val scope = second as CoroutineScope
            val action = arg as () -> Unit
            // run directly on the owning thread, otherwise hand over to the scope
            if (thread === Thread.currentThread()) {
                action()
            } else {
                scope.launch(block = B0_2(action, null))
            }
            Unit
        }
        12 -> {
            val target = first as z0_2
            val child = second as z0_2
            target.j.add(child)
            r0_2(9, target, child)
        }
        else -> {
            val target = first as z0_2
            val entry = second as w0_2
            target.i.add(entry)
            r0_2(11, target, entry)
        }
    }
}
