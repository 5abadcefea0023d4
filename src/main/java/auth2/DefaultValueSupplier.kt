/*
 * Supplier that returns a new ConcurrentHashMap on each call for kind 0, and Unit for any other
 * kind.
 */
package auth2

import java.util.concurrent.ConcurrentHashMap

internal class DefaultValueSupplier(private val kind: Int) : () -> Any {
    companion object {
        val mapFactory = DefaultValueSupplier(0)
        val unitFactory = DefaultValueSupplier(1)
    }

    override fun invoke(): Any = when (kind) {
        0 -> ConcurrentHashMap<Any, Any>()
        else -> Unit
    }
}
