/*
 * Supplies random values from the calling thread's ThreadLocalRandom instead of a shared
 * generator, both for bounded longs and when a java.util.Random is asked for.
 */
package random

import rng.RandomBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomBase()
{
    override fun nextLong(origin: Long, bound: Long): Long
    {
        // Returns a value from origin up to but not including bound. It throws
        // IllegalArgumentException when origin is not less than bound.
        return ThreadLocalRandom.current().nextLong(origin, bound)
    }

    override val random: Random
        get()
        {
            // current() returns the instance for the calling thread, so the Random returned here
            // belongs to that thread and should not be handed to other threads.
            val current: ThreadLocalRandom = ThreadLocalRandom.current()
            return current
        }
}
