/*
 * Maps an integer opcode, fixed at construction, to one of its branches so that a single Function1
 * class can act as many different one-argument lambdas. Each call casts the untyped argument to
 * the type its branch expects. The branch then does one of three things: passes the argument to a
 * DAO or view-model call, runs a few calls on it and returns Unit, or builds a new value from it
 * and returns that. Opcodes 0 to 2 run Room queries on a connection that the caller supplies, and
 * any opcode outside 0 to 28 falls through to the Float branch.
 */
package com.lanvaria.tornv2301860.database.dao

import V2.D_2
import V2.z_2

import W0.E0_2

import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.model.AuthViewModel

import e1.u_2
import e1.w_2
import e1.y_2

import f0.o_2

import app.state.e0_2

import h1.E_2
import h1.J_2
import h1.g_2
import h1.s_2

import app.brush.l_2
import app.brush.q_2

import t1.p_2

import z.K_2

// Runs one of several small lambda bodies, selected by [opcode].
class LambdaDispatcher(val opcode: Int) : Function1<Any?, Any?> {

    /**
     * No branch checks the argument before casting it, so the opcode and the argument type must
     * agree; a mismatch throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = when (opcode) {
        0 -> BrowserHistoryDao_Impl.getAllWithConnection(p1 as r3.a_2)
        1 -> BrowserHistoryDao_Impl.deleteAllWithConnection(p1 as r3.a_2)
        // Reads the whole TimelineUsage table on the connection that was passed in, without
        // opening one of its own.
        2 -> TimelineUsageDao_Impl.getAllWithConnection(p1 as r3.a_2)
        3 -> AppViewModel.navigateToAuth(p1 as z_2)
        4 -> AppViewModel.popUpToInclusive(p1 as D_2)
        5 -> AuthViewModel.navigateToAuthAfterLogin(p1 as z_2)
        6 -> AuthViewModel.configureRegisterPopUpTo(p1 as D_2)
        7 -> AuthViewModel.navigateToAuthAfterRegister(p1 as z_2)
        8 -> AuthViewModel.configureLoginPopUpTo(p1 as D_2)
        9 -> {
            // Passes the receiver with a fixed second argument of 0 and discards any result.
            w_2.f(p1 as y_2, 0)
            Unit
        }
        10 -> {
            // Only checks the type, as branches 13 and 14 do: a null or matching argument returns
            // Unit, and any other type throws.
            p1 as y_2?
            Unit
        }
        11 -> {
            val config: K_2 = p1 as K_2
            // Sets a to 6000, the same number as the last first argument below. The eight a calls
            // then use first arguments that rise from 300 to 6000, and floats that climb from 90
            // to 360 in steps of 90. Each float is used twice in a row, for example 90.0 at 300
            // and at 1500. Only the first call's result gets its b set.
            config.a = 6000
            config.a(300, 90.0f).b = o_2.b
            config.a(1500, 90.0f)
            config.a(1800, 180.0f)
            config.a(3000, 180.0f)
            config.a(3300, 270.0f)
            config.a(4500, 270.0f)
            config.a(4800, 360.0f)
            config.a(6000, 360.0f)
            Unit
        }
        12 -> {
            val receiver: y_2 = p1 as y_2
            receiver.a(u_2.m, true)
            Unit
        }
        13 -> {
            p1 as J_2?
            Unit
        }
        14 -> {
            p1 as y_2?
            Unit
        }
        15 -> {
            // The target type never matches here, so the cast always fails.
            p1 as E0_2? ?: throw NullPointerException(
                "null cannot be cast to non-null type androidx.compose.material3.internal.ParentSemanticsNode",
            )
            throw ClassCastException()
        }
        16 -> {
            // The target type never matches here, so the cast always fails.
            p1 as E0_2? ?: throw NullPointerException(
                "null cannot be cast to non-null type androidx.compose.material3.internal.ParentSemanticsNode",
            )
            throw ClassCastException()
        }
        17 -> {
            val holder: e0_2 = p1 as e0_2
            (p1 as e0_2).a?.invoke()
            Unit
        }
        18 -> {
            val receiver: y_2 = p1 as y_2
            // Calls a with u_2.x and Unit before w_2.d receives the text; branches 19 and 20 make
            // only the w_2.d call, each with its own text.
            receiver.a(u_2.x, Unit)
            w_2.d(receiver, "Donator options")
            Unit
        }
        19 -> {
            val receiver: y_2 = p1 as y_2
            w_2.d(receiver, "Donator Banner")
            Unit
        }
        20 -> {
            val receiver: y_2 = p1 as y_2
            w_2.d(receiver, "Tap to manage your subscription settings")
            Unit
        }
        // Returns a Boolean rather than Unit: true whenever the argument is not an s_2, which
        // includes null.
        21 -> {
            (p1 as h1.b_2?) !is s_2
        }
        22 -> {
            // Formats b and c as a half-open range, so b = 2 and c = 5 give "[2, 5)".
            val range: h1.p_2 = p1 as h1.p_2
            "[${range.b}, ${range.c})"
        }
        23 -> {
            val list: List<*> = p1 as List<*>
            // Expects at least four entries. An entry that is null or false stays null; any other
            // value goes through the function held at h1.C_2.h.c and is then cast to E_2. For
            // example, [x, false, null, y] restores only x and y.
            val restore = h1.C_2.h.c as Function1<Any, Any?>
            val firstStyle: E_2? = list[0]
                ?.takeIf { it != false }
                ?.let { restore.invoke(it) }
                as E_2?
            val secondStyle: E_2? = list[1]
                ?.takeIf { it != false }
                ?.let { restore.invoke(it) }
                as E_2?
            val thirdStyle: E_2? = list[2]
                ?.takeIf { it != false }
                ?.let { restore.invoke(it) }
                as E_2?
            val fourthStyle: E_2? = list[3]
                ?.takeIf { it != false }
                ?.let { restore.invoke(it) }
                as E_2?
            h1.K_2(firstStyle, secondStyle, thirdStyle, fourthStyle)
        }
        24 -> {
            val list: List<*> = p1 as List<*>
            // Restores the second entry the same way as branch 23, where null or false gives null.
            // The first entry must be a String, and the restored value is passed to g_2 ahead of
            // it.
            val restored: List<Any>? = list[1]
                ?.takeIf { it != false }
                ?.let { (h1.C_2.a.c as Function1<Any, Any?>).invoke(it) }
                as List<Any>?
            g_2(
                restored,
                list[0] as String,
            )
        }
        25 -> {
            val value: Int = p1 as Int
            l_2(value)
        }
        26 -> {
            // The first two entries may be any Number type, such as Int or Double, because each
            // one is converted with toFloat.
            val list: List<Number> = p1 as List<Number>
            s1.p_2(
                list[0].toFloat(),
                list[1].toFloat(),
            )
        }
        27 -> {
            val list: List<*> = p1 as List<*>
            val restore = h1.C_2.v.b
            // Unlike branch 23, a false entry here is passed to the restore function. A null entry
            // or a null result makes the !! throw NullPointerException. The start and end Longs
            // come from field a of each restored p_2.
            val start: Long = (list[0]?.let { restore.invoke(it) } as p_2?)!!.a
            val end: Long = (list[1]?.let { restore.invoke(it) } as p_2?)!!.a
            q_2(start, end)
        }
        28 -> {
            val value: Int = p1 as Int
            l1.k(value)
        }
        else -> {
            // Any opcode other than 0 to 28, such as 29 or -1, lands here and needs a Float
            // argument.
            val value: Float = p1 as Float
            s1.a_2(value)
        }
    }
}
