/*
 * Reads event groups from scope at `stage` over and over until one of three outcomes fits. It then
 * stores PressReleased, PressInterrupted or PressCancelled in the shared result ref and returns.
 */
package app.ui

import kotlin.jvm.internal.Ref

class StateWatcher(
    @JvmField val stage: Q0.n_2,
    @JvmField val result: Ref.ObjectRef<Any?>
) : suspend (Q0.N_2) -> Unit {
    override suspend fun invoke(p1: Q0.N_2) {
        watch(p1)
    }

    private suspend fun watch(scope: Q0.N_2) {
        var current = scope.a(stage) as Q0.m_2

        while (true) {
            val list = current.a as List<Q0.v_2>
            when {
                // This is checked first, so a group where all changes pass wins over type 2, and
                // the first change is kept.
                list.all { Q0.u_2.c(it) } -> {
                    result.element = PressReleased(list[0])
                    return
                }

                // An event of type 2 while some change is not yet up ends the watch
                current.c == 2 -> {
                    result.element = PressInterrupted
                    return
                }

                else -> {
                    // Cancellation is checked first on the current group and then on a separate
                    // read at Final. Only when neither matches is the next group read at `stage`
                    // and the loop repeats.
                    val activeExists = list.any {
                        it.b() || Q0.u_2.f(it, scope.f.K, scope.d())
                    }
                    if (activeExists) {
                        result.element = PressCancelled
                        return
                    }

                    val final = scope.a(Q0.n_2.Final) as Q0.m_2
                    val finalExists = (final.a as List<Q0.v_2>).any { it.b() }
                    if (finalExists) {
                        result.element = PressCancelled
                        return
                    }

                    current = scope.a(stage) as Q0.m_2
                }
            }
        }
    }
}
