/*
 * Holds the suspended state of ScrollMotion.perform and, on resume, stores the result and calls
 * perform again with itself.
 */
package app.ui

import kotlin.jvm.internal.Ref

class LaunchContinuation(completion: l9.d_2<Any?>?) : n9.c_2(completion) {
    lateinit var owner: DecaySpec

    @JvmField
    var floatRef: Ref.FloatRef? = null

    @JvmField
    var result: Any? = null

    @JvmField
    var label: Int = 0

    public override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Sets the top bit of label and leaves its lower bits unchanged.
        label = label or Int.MIN_VALUE
        return ScrollMotion.perform(null, 0L, this)
    }
}
