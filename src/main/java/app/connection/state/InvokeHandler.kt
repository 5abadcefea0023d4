/*
 * Wraps a no-argument action as a function object; invoking it runs the action once, whatever kind
 * it was built with.
 */
package app.connection.state

import kotlin.jvm.internal.Lambda

internal class InvokeHandler(private val kind: Int, private val action: () -> Unit) : Lambda<Unit>(0), () -> Unit {
	override fun invoke() {
		when (kind) {
			0 -> action.invoke()
			1 -> action.invoke()
			2 -> action.invoke()
			3 -> action.invoke()
			4 -> action.invoke()
			5 -> action.invoke()
			6 -> action.invoke()
			else -> action.invoke()
		}
	}
}
