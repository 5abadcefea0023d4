/*
 * Callback for ComposeStateCollector.showContent: invoke casts its first argument to l_2 and calls
 * showContent again with the stored content and flags from r_2.F(7).
 */
package app.ui.session;

import app.state.l_2;
import app.state.r_2;

import g9.C_2;

import v9.a_2;
import v9.e_2;

public final class ContentInvoker implements e_2 {
    public final ComposeStateCollector collector;
    public final a_2 content;
    public final int data;

    public ContentInvoker(ComposeStateCollector composeStateCollector, a_2 function0, int position, int source) {
        this.data = source;
        collector = composeStateCollector;
        content = function0;
    }

    @Override
    public final Object invoke(Object scope, Object changed) {
        l_2 scopeVar = (l_2) scope;
        // Both branches are identical, so data (0 or 1 as set in showContent) does not change the
        // call; the second invoke argument is ignored.
        switch (data) {
            case 0: {
                int flags = r_2.F(7);
                collector.showContent(content, scopeVar, flags);
                return C_2.a;
            }
            default: {
                int flags = r_2.F(7);
                collector.showContent(content, scopeVar, flags);
                return C_2.a;
            }
        }
    }
}
