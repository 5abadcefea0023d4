/*
 * Contract for a suspending collect call that takes a Scope2 and a continuation.
 */
package app.ui.session;

import coroutines.internal.i_2;

public interface Collector {

    Object collect(Scope2 scope, i_2 continuation);
}
