/*
 * Wraps a JsonPropertyAdder as a ThemeListener whose equality and hash follow the wrapped
 * delegate. Two adapters around the same delegate therefore count as the same listener.
 */
package app.message

import app.json.JsonPropertyAdder
import app.theme2.ThemeListener
import kotlin.jvm.internal.FunctionAdapter

internal class ListenerAdapter(
    val delegate: JsonPropertyAdder
) : ThemeListener, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> {
        return delegate
    }

    override fun equals(other: Any?): Boolean {
        return if (other is ThemeListener && other is FunctionAdapter) {
            this.delegate == other.getFunctionDelegate()
        } else false
    }

    override fun hashCode(): Int {
        return this.delegate.hashCode()
    }
}
