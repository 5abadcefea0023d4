/*
 * Connects a Scope2-driven collection to composition. collect wraps the scope in a
 * ChannelCloseable and runs a CollectBlock through B_2.k over the store. showContent reads
 * valueState, which starts as null: while it is null, wrapper is never called; otherwise wrapper.g
 * gets the stored closeable, its scope and the content. Every pass registers a ContentInvoker so
 * the call can be repeated.
 */
package app.ui.session;

import B.L0_2;
import B.O0_2;
import B.Q0_2;

import app.state.H_2;
import app.state.l0_2;
import app.state.l_2;
import app.state.r_2;
import app.state.u0_2;

import g9.C_2;

import H9.B_2;

import coroutines.internal.i_2;

import q0.d_2;

import v9.a_2;

public final class ComposeStateCollector implements Collector {
    public final d_2 wrapper;
    public final Q0_2 store;
    public final l0_2 valueState;

    public ComposeStateCollector(d_2 wrapper) {
        this.wrapper = wrapper;
        this.store = new Q0_2();
        this.valueState = r_2.v(null);
    }

    @Override
    public final Object collect(Scope2 sendCommand, i_2 suspendLambda) {
        ChannelCloseable closeable = new ChannelCloseable(sendCommand);
        CollectBlock lambda = new CollectBlock(this, closeable, null);
        L0_2 dispatcher = L0_2.Default;
        Q0_2 flowHolder = store;
        flowHolder.getClass();
        Object result = B_2.k(new O0_2(flowHolder, lambda, null), suspendLambda);
        // The suspension marker is returned unchanged so the caller suspends; any other outcome
        // becomes C_2.a.
        if (result == m9.a_2.COROUTINE_SUSPENDED) {
            return result;
        }
        return C_2.a;
    }

    public final void showContent(a_2 content, l_2 composer, int changed) {
        H_2 impl = (H_2) composer;
        impl.a0(723898654);
        // Example: changed 2 with f returning false gives dirty 18, and 18 & 0x13 is 18, so O
        // receives false as its second argument.
        int dirty = changed | (impl.f(this) ? 32 : 16);
        if (impl.O(dirty & 1, (dirty & 0x13) != 18)) {
            ChannelCloseable value = (ChannelCloseable) valueState.getValue();
            if (value == null) {
                u0_2 recomposeScope = impl.r();
                if (recomposeScope != null) {
                    // On this early exit the invoker uses source 0 and the original changed value,
                    // and the final registration below is skipped.
                    recomposeScope.d = new ContentInvoker(this, content, changed, 0);
                    return;
                }
                return;
            }
            Scope2 task = value.scope;
            d_2 wrapperLambda = this.wrapper;
            Integer integer = 384;
            wrapperLambda.g(value, task, content, impl, integer);
        } else {
            impl.R();
        }
        u0_2 recomposeScope = impl.r();
        if (recomposeScope != null) {
            recomposeScope.d = new ContentInvoker(this, content, changed, 1);
        }
    }
}
