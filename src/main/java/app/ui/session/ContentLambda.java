/*
 * Two-argument callback that runs one of three composition paths, chosen by the mode that each
 * constructor fixes. Mode 0 builds a layout node around a modifier, invokes the content, and then
 * hands a remembered action to ComposeStateCollector.showContent. Mode 1 forwards to I_2.b and
 * mode 2 forwards to n_2.a. The four Object fields are shared across the modes, so what each one
 * holds depends on which constructor ran.
 */
package app.ui.session;

import com.lanvaria.tornv2301860.model.GeneralViewModel;
import com.lanvaria.tornv2301860.ui.GeneralActivity;

import D.k1_2;

import app.ui.compose.I_2;
import app.ui.compose.p_2;
import app.ui.compose.r0_2;

import app.state.H_2;
import app.state.b0_2;
import app.state.k;
import app.state.l_2;
import app.state.p0_2;
import app.state.r_2;

import G.m_2;

import I.i_2;

import K9.a0;

import U0.O_2;
import U0.x_2;

import W0.A_2;

import g9.C_2;

import h9.n_2;

import w0.q_2;

import q0.d_2;

import v9.e_2;

public final class ContentLambda implements e_2 {
    public final Object receiver;
    public final Object holder;
    public final Object payload;
    public final Object extra;
    public final int mode;

    /**
     * Mode 1 puts option in extra and content in payload, and invoke reads them back from those
     * same fields.
     */
    public ContentLambda(p_2 owner, r0_2 state, d0.k1_2 option, d_2 content, int flags) {
        this.mode = 1;
        this.receiver = owner;
        this.holder = state;
        this.extra = option;
        this.payload = content;
    }

    /**
     * Mode 2 puts callPhase in payload and pageId in extra, matching the casts in the default
     * branch.
     */
    public ContentLambda(GeneralActivity generalActivity, a0 viewModel, GeneralViewModel callPhase, Q6.b_2 pageId, int caller) {
        this.mode = 2;
        this.receiver = generalActivity;
        this.holder = viewModel;
        this.payload = callPhase;
        this.extra = pageId;
    }

    /**
     * Mode 0 keeps the collector in extra and the content in payload.
     */
    public ContentLambda(q_2 modifier, b0_2 phase, d_2 content, ComposeStateCollector collector) {
        this.mode = 0;
        this.receiver = modifier;
        this.holder = phase;
        this.payload = content;
        this.extra = collector;
    }

    @Override
    public final Object invoke(Object scope, Object changed) {
        // Any mode other than 0 or 1 falls to the default branch, which casts the fields to the
        // mode-2 types.
        switch (this.mode) {
            case 0: {
                q_2 modifier = (q_2) this.receiver;
                b0_2 state = (b0_2) this.holder;
                d_2 content = (d_2) this.payload;
                ComposeStateCollector composeStateCollector = (ComposeStateCollector) this.extra;
                l_2 scope2 = (l_2) scope;
                int changed2 = (Integer) changed;
                int changed3 = changed2 & 1;
                H_2 composerImpl = (H_2) scope2;
                // Example: changed 2 makes changed & 3 equal 2, so O receives false as its second
                // argument; when O returns false, R runs and none of the node below is built.
                if (composerImpl.O(changed3, (changed2 & 3) != 2)) {
                    Object remembered = composerImpl.L();
                    g0.d_2 empty = k.a;
                    // When L returns the sentinel k.a, a new k1_2 over the state is built and
                    // passed to j0; any other value is used as it is.
                    if (remembered == empty) {
                        remembered = new k1_2(state, 7);
                        composerImpl.j0(remembered);
                    }
                    q_2 layoutModifier = x_2.m(modifier, (v9.c_2) remembered);
                    O_2 measurePolicy = m_2.d(w0.b_2.a, true);
                    long keyHash = composerImpl.T;
                    // Folds the 64-bit key into an int by XORing its two halves:
                    // 0x0000000100000002 becomes 3.
                    int foldedKeyHash = (int) (keyHash ^ (keyHash >>> 32));
                    p0_2 localMap = composerImpl.l();
                    q_2 materialized = w0.a_2.c(scope2, layoutModifier);
                    W0.g_2.h.getClass();
                    A_2 factory = W0.f_2.b;
                    composerImpl.c0();
                    if (composerImpl.S) {
                        composerImpl.k(factory);
                    } else {
                        composerImpl.m0();
                    }
                    // These five r_2 calls run after c0 and the k or m0 choice and before content
                    // is invoked; each pairs a value with a W0.f_2 field.
                    r_2.D(scope2, measurePolicy, W0.f_2.e);
                    r_2.D(scope2, localMap, W0.f_2.d);
                    r_2.D(scope2, foldedKeyHash, W0.f_2.f);
                    r_2.z(scope2, W0.f_2.g);
                    r_2.D(scope2, materialized, W0.f_2.c);
                    content.invoke(scope2, 0);
                    Object rememberedAction = composerImpl.L();
                    // Same sentinel check as above; here it creates an i_2 over the same state,
                    // which becomes the content argument to showContent.
                    if (rememberedAction == empty) {
                        rememberedAction = new i_2(state, 6);
                        composerImpl.j0(rememberedAction);
                    }
                    composeStateCollector.showContent((v9.a_2) rememberedAction, scope2, 6);
                    composerImpl.p(true);
                } else {
                    composerImpl.R();
                }
                return C_2.a;
            }
            case 1: {
                p_2 owner = (p_2) this.receiver;
                r0_2 stateHolder = (r0_2) this.holder;
                d0.k1_2 option = (d0.k1_2) this.extra;
                d_2 body = (d_2) this.payload;
                l_2 scope3 = (l_2) scope;
                // Forwards the four stored values with flags from r_2.F(1); the incoming changed
                // value is ignored.
                I_2.b(owner, stateHolder, option, body, scope3, r_2.F(1));
                return C_2.a;
            }
            default: {
                GeneralActivity generalActivity = (GeneralActivity) this.receiver;
                a0 viewModel2 = (a0) this.holder;
                GeneralViewModel callPhase2 = (GeneralViewModel) this.payload;
                Q6.b_2 pageId2 = (Q6.b_2) this.extra;
                l_2 scope4 = (l_2) scope;
                // Like mode 1, this passes r_2.F(1) and ignores the changed argument.
                n_2.a(generalActivity, viewModel2, callPhase2, pageId2, scope4, r_2.F(1));
                return C_2.a;
            }
        }
    }
}
