/*
 * Stateless singleton body for a composable lambda that draws nothing. Its only work is letting
 * the caller skip the group when the change flags allow it.
 */
package com.lanvaria.tornv2301860.data;

import compose.ComposeScope;
import app.state.TabState;

import functions.Callback;

import result.UnitResult;

final class ComposableSingletons$DialogContentKt$1 implements Callback {
    public static final ComposableSingletons$DialogContentKt$1 INSTANCE = new ComposableSingletons$DialogContentKt$1();

    @Override
    public Object invoke(Object obj, Object obj2) {
        // The generic entry unboxes the second argument to an int flag word and always returns the
        // unit result, since the body yields no value.
        invoke((ComposeScope) obj, ((Number) obj2).intValue());
        return UnitResult.INSTANCE;
    }

    public final void invoke(ComposeScope composeScope, int flags) {
        // Skips the group when nothing changed and skipping is allowed.
        if ((flags & 3) == 2) {
            // The scope is cast to TabState, so a scope of another type throws ClassCastException
            // here; for example, flags 2 gives 2 & 3 = 2 and reaches the cast, while flags 3 gives
            // 3 and skips it.
            TabState tabState = (TabState) composeScope;
            if (tabState.canSkip()) {
                tabState.skip();
            }
        }
    }

    public ComposableSingletons$DialogContentKt$1() {
    }
}
