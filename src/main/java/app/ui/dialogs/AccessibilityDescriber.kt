package app.ui.dialogs

import D0.M_2

import e1.w_2
import e1.y_2

import app.state.Y0

// Lambdas reading [state]; [type] 0 and 2 set a content description, 1 passes the value to an M_2.
class AccessibilityDescriber(@JvmField val state: Y0<*>, @JvmField val type: Int) : (Any?) -> Unit {
    override fun invoke(target: Any?) {
        when (type) {
            // State is read on each call, e.g. 150 gives "Zoom level is 150.0 percent".
            0 -> w_2.d(target as y_2, "Zoom level is ${(state.value as Number).toFloat()} percent")
            // The value must be a Number; it is passed as Float.
            1 -> (target as M_2).c((state.value as Number).toFloat())
            else -> w_2.d(target as y_2, "You already have ${state.value as String?} subscription")
        }
    }
}
