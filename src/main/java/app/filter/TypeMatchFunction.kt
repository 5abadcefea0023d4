/*
 * Holds two shared two-argument functions that return the second argument when it carries a given
 * marker type, and the first otherwise.
 */
package app.filter

import F2.TypeMatchMarker
import F2.ValueMatchMarker
import kotlin.jvm.internal.n_2
import v9.Callback
import y2.FilterTarget

class TypeMatchFunction(arity: Int, val kind: Int) : n_2(arity), Callback {
    companion object {
        @JvmField
        val valueMatch: TypeMatchFunction = TypeMatchFunction(2, 0)

        @JvmField
        val typeMatch: TypeMatchFunction = TypeMatchFunction(2, 1)
    }

    /**
     * p2 must be a FilterTarget; kind 0 checks ValueMatchMarker, and any other kind checks
     * TypeMatchMarker.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val target = p2 as FilterTarget
        return when (kind) {
            0 -> if (target is ValueMatchMarker) return target else p1
            else -> if (target is TypeMatchMarker) return target else p1
        }
    }
}
