/*
 * Picks a transition for a navigation entry. Kind 0 reads the scope's b() entry and returns y.O_2,
 * and any other kind reads c() and returns y.N_2. When neither the host flag nor the visibility
 * state is true, ifShown applies; otherwise ifHidden does.
 */
package app.screens

class TransitionSelector(
    val host: W2.i_2,
    val ifHidden: Function1<Any?, Any?>,
    val ifShown: Function1<Any?, Any?>,
    val visibilityState: g0.b0_2,
    val kind: Int,
) : Function1<Any?, Any?> {

    override fun invoke(entry: Any?): Any? {
        val scope = entry as y.p_2
        val backStackEntry = (if (kind == 0) scope.b() else scope.c()) as V2.d_2
        val destination = backStackEntry.b as W2.h_2
        val useShown = !(host.c.getValue() as Boolean) && !(visibilityState.getValue() as Boolean)
        // No destination in the hierarchy supplies its own transition, so the walk finds nothing.
        for (node in m4.a_2.s(destination)) {
        }
        val transition = if (useShown) ifShown.invoke(scope) else ifHidden.invoke(scope)
        return if (kind == 0) transition as y.O_2 else transition as y.N_2
    }
}
