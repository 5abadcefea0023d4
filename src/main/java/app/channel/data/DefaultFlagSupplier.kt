package app.channel.data

import dispatch.CoroutineLauncher

/**
 * Supplies a default value selected by [id].
 */
class DefaultFlagSupplier(owner: Any?, private val id: Int) :
    Function0<Any?> {
    override fun invoke(): Any? {
        return when (id) {
            0 -> false
            // Each call with id 1 creates a new launcher. Every id other than 0 and 1 yields
            // false.
            1 -> CoroutineLauncher.create()
            else -> false
        }
    }
}
