/*
 * Collects AutoCloseable objects in an insertion-ordered set guarded by lock a. Once the volatile
 * flag d is true, a() passes each newly added object to b() instead of storing it.
 */
package R2

import G.e_2

class d_2 {

    val a = c_2()

    @Volatile
    var d = false

    val b: MutableMap<Any, Any> = LinkedHashMap()
    val c: MutableSet<AutoCloseable> = LinkedHashSet()

    fun a(closeable: AutoCloseable) {
        // Once cleared, new closeables are closed right away instead of being kept
        if (d) {
            d_2.b(closeable)
            return
        }

        synchronized(a) { c.add(closeable) }
    }

    companion object {
        fun b(closeable: AutoCloseable?) {
            // A null argument is ignored.
            if (closeable != null) {
                try {
                    e_2.R(closeable)
                } catch (e: Exception) {
                    // A checked exception from e_2.R is rethrown wrapped in RuntimeException.
                    throw RuntimeException(e)
                }
            }
        }
    }
}
