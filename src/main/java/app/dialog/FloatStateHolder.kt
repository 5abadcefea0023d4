/*
 * Adapts a Float property reference to FunctionAdapter, so that two holders wrapping the same
 * reference compare equal and hash alike, while getFloatValue reads the property at each call.
 */
package app.dialog

import kotlin.jvm.internal.FunctionAdapter
import kotlin.reflect.KProperty0

class FloatStateHolder(val floatState: KProperty0<Float>) : FunctionAdapter {
    fun getFloatValue(): Float {
        return floatState.get()
    }

    override fun getFunctionDelegate(): Function<*> {
        return floatState
    }

    // Equal to another holder that wraps the same function.
    override fun equals(other: Any?): Boolean {
        return if (other is FloatStateHolder) {
            // Compares against the other holder's delegate, which is its wrapped property.
            this.floatState == other.getFunctionDelegate()
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return floatState.hashCode()
    }
}
