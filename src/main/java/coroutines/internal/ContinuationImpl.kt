package coroutines.internal

/**
 * Continuation that keeps its coroutine context and caches the dispatched form of itself.
 */
abstract class ContinuationImpl(
    completion: l9.d_2<Any?>?,
    private val _context: l9.i_2?
) : BaseContinuationImpl(completion) {
    /**
     * A null completion leaves the context null, and reading context then throws.
     */
    public constructor(completion: l9.d_2<Any?>?) : this(completion, completion?.context)

    override val context: l9.i_2
        get() = _context!!

    /**
     * Transient keeps the dispatcher-bound wrapper out of serialized state.
     */
    @Transient
    private var intercepted: l9.d_2<Any?>? = null

    /**
     * Returns this continuation wrapped for the context's dispatcher, created once and then reused.
     */
    public fun intercepted(): l9.d_2<Any?> =
        intercepted ?:
        ((context.a0(l9.e_2.a) as l9.f_2?)?.let { M9.g_2(it as H9.v_2, this) } ?: this)
            .also { intercepted = it }

    override fun releaseIntercepted() {
        val intercepted: l9.d_2<Any?>? = intercepted
        // Nothing to release when never intercepted or when no dispatcher wrapped this
        // continuation.
        if (intercepted != null && intercepted !== this) {
            context.a0(l9.e_2.a)!! as l9.f_2
            val dispatched = intercepted as M9.g_2<*>
            val updater = M9.g_2.u
            // Wait while the reusable slot is claimed, then detach whatever it holds
            while (updater.get(dispatched) === M9.b_2.c) {}
            (updater.get(dispatched) as? H9.l_2<*>)?.o()
        }
        // A sentinel rather than null, so the slot no longer reads as empty after release.
        this.intercepted = Unset.VALUE
    }
}
