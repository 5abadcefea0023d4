/*
 * Renders the main screen body and, on the same pass, registers drawer callbacks on the two view
 * models. It reuses or rebuilds four callbacks, open and close for AppViewModel and for
 * BrowserViewModel, from scope, drawerState and navigator. It then derives a non-negative int from
 * G.q_2.g(composer), copies it into a stored state through DelayedValueSetter and turns it into a
 * size on the outer node. Inside that node it emits a node with the theme background holding
 * j0_2.c(activity), then a sibling node holding BrowserContent.render with the current
 * notifications list.
 */
package app.event;

import D0.C_2;

import G.g0_2;

import H9.y_2;

import U0.O_2;

import W0.A_2;

import X0.s0_2;

import Z.e0_2;
import Z.s1_2;

import androidx.compose.foundation.layout.FillElement;
import androidx.glance.appwidget.protobuf.j0_2;

import app.theme.TornColors;

import browser.BrowserContent;

import com.lanvaria.tornv2301860.model.AppViewModel;
import com.lanvaria.tornv2301860.model.BrowserViewModel;
import com.lanvaria.tornv2301860.ui.GeneralActivity;

import app.state.H_2;
import app.state.Y0;
import app.state.b0_2;
import app.state.p0_2;

import java.util.List;
import java.util.WeakHashMap;

public final class MainScreenContent2 implements v9.e_2 {
    public final AppViewModel appViewModel;
    public final y_2 scope;
    public final e0_2 drawerState;
    public final s1_2 navigator;
    public final BrowserViewModel browserViewModel;
    public final b0_2 state;
    public final GeneralActivity activity;
    /**
     * Its value is cast to List on each render, so it must hold a List or the cast throws.
     */
    public final Y0 notifications;

    public MainScreenContent2(AppViewModel appViewModel, y_2 scope, e0_2 drawerState, s1_2 navigator, BrowserViewModel browserViewModel, b0_2 state, GeneralActivity activity, Y0 notifications) {
        this.appViewModel = appViewModel;
        this.scope = scope;
        this.drawerState = drawerState;
        this.navigator = navigator;
        this.browserViewModel = browserViewModel;
        this.state = state;
        this.activity = activity;
        this.notifications = notifications;
    }

    @Override 
    public final Object invoke(Object scopeObj, Object paramObj) {
        g0.l_2 composer = (g0.l_2) scopeObj;
        int param = ((Number) paramObj).intValue();
        // Same low-two-bit check as the other content callbacks: param 2 or 6 consults A(), while
        // param 0, 1 or 3 always renders.
        if ((param & 3) == 2 && ((H_2) composer).A()) {
            ((H_2) composer).R();
        } else {
            H_2 tab = (H_2) composer;
            g0.a_2 nodeApplier = tab.a;
            tab.Y(-1406426499);
            y_2 landingScope = this.scope;
            boolean changedScope = tab.h(landingScope);
            e0_2 drawerState = this.drawerState;
            boolean changedDrawerState = tab.f(drawerState);
            s1_2 nav = this.navigator;
            boolean changedNav = tab.f(nav);
            Object next = tab.L();
            b0_2 state = this.state;
            g0.d_2 empty = g0.k.a;
            // The single | makes all three change checks run on every pass; a new callback is
            // built only when one reports true or L() returns the g0.k.a marker, otherwise the
            // stored object is reused.
            if (changedScope | changedDrawerState | changedNav || next == empty) {
                next = new DrawerStateCallback(landingScope, state, drawerState, nav, 0);
                tab.j0(next);
            }
            v9.c_2 callback = (v9.c_2) next;
            // Each group opened with Y(...) is closed with p(false) right after its value is
            // taken, and the four callback groups repeat this shape with distinct keys.
            tab.p(false);
            AppViewModel vm = appViewModel;
            vm.setOpenDrawer(callback);
            tab.Y(-1406416922);
            boolean changedDB = tab.h(landingScope) | tab.f(drawerState) | tab.f(nav);
            Object closeNext = tab.L();
            if (changedDB || closeNext == empty) {
                closeNext = new DrawerActionCallback(landingScope, drawerState, nav, 0);
                tab.j0(closeNext);
            }
            v9.a_2 closeCallback = (v9.a_2) closeNext;
            tab.p(false);
            vm.setCloseDrawer(closeCallback);
            tab.Y(-1406408899);
            boolean changedScope2 = tab.h(landingScope) | tab.f(drawerState) | tab.f(nav);
            Object browserNext = tab.L();
            if (changedScope2 || browserNext == empty) {
                DrawerStateCallback browserOpen = new DrawerStateCallback(landingScope, state, drawerState, nav, 1);
                tab.j0(browserOpen);
                browserNext = browserOpen;
            }
            v9.c_2 browserCallback = (v9.c_2) browserNext;
            tab.p(false);
            BrowserViewModel browser = browserViewModel;
            browser.setOpenDrawer(browserCallback);
            tab.Y(-1406399194);
            boolean changedCallback3 = tab.h(landingScope) | tab.f(drawerState) | tab.f(nav);
            Object argVar = tab.L();
            if (changedCallback3 || argVar == empty) {
                argVar = new DrawerActionCallback(landingScope, drawerState, nav, 1);
                tab.j0(argVar);
            }
            v9.a_2 callback3 = (v9.a_2) argVar;
            tab.p(false);
            browser.setCloseDrawer(callback3);
            t1.d_2 density = (t1.d_2) tab.j(s0_2.h);
            WeakHashMap map = G.s0_2.v;
            // Clamped below at zero: values 120 and 200 give -80, kept as 0; 300 and 200 give 100.
            int diff1 = G.q_2.g(composer).c.e().d - G.q_2.g(composer).e.e().d;
            if (diff1 < 0) {
                diff1 = 0;
            }
            tab.Y(-1406376066);
            Object fmapValue = tab.L();
            // Created from g0.r_2.v(0) only when L() returns the g0.k.a marker, with no change
            // check, so later passes keep the same state object.
            if (fmapValue == empty) {
                fmapValue = g0.r_2.v(0);
                tab.j0(fmapValue);
            }
            b0_2 fmap = (b0_2) fmapValue;
            tab.p(false);
            Integer diffKey = diff1;
            tab.Y(-1406373385);
            boolean changedDiff = tab.d(diff1);
            Object setter = tab.L();
            // The setter is rebuilt when d(diff1) reports a change; g0.r_2.f gets the boxed diff1
            // as its key, and the size built below reads fmap, not diff1 itself.
            if (changedDiff || setter == empty) {
                setter = new DelayedValueSetter(diff1, fmap, null);
                tab.j0(setter);
            }
            v9.e_2 setterCb = (v9.e_2) setter;
            tab.p(false);
            g0.r_2.f(composer, diffKey, setterCb);
            FillElement factory = androidx.compose.foundation.layout.b_2.c;
            int fmap2 = ((Number) fmap.getValue()).intValue();
            // fmap's int goes through density.F into the fourth size argument; the other three
            // stay 0.0f.
            w0.q_2 topMargin = G.b_2.q(factory, 0.0f, 0.0f, 0.0f, density.F(fmap2), 7);
            w0.i_2 align = w0.b_2.a;
            O_2 polic = G.m_2.d(align, false);
            long topMarginId = tab.T;
            // Folds the 64-bit T into an int by XOR of its halves: T = 0x100000002 gives
            // 0x100000003, whose low 32 bits are 3.
            int w2 = (int) (topMarginId ^ (topMarginId >>> 32));
            p0_2 locals = tab.l();
            w0.q_2 marginAlt = w0.a_2.c(composer, topMargin);
            W0.g_2.h.getClass();
            A_2 applier = W0.f_2.b;
            tab.c0();
            // S picks k(applier) or m0(); the same setup, with c0(), this branch and five g0.r_2
            // calls in the e, d, f, g, c order, opens each of the three nodes.
            if (tab.S) { tab.k(applier); } else { tab.m0(); }
            W0.e_2 factory2 = W0.f_2.e;
            g0.r_2.D(composer, polic, factory2);
            W0.e_2 factory3 = W0.f_2.d;
            g0.r_2.D(composer, locals, factory3);
            W0.e_2 factory4 = W0.f_2.f;
            g0.r_2.D(composer, w2, factory4);
            W0.d_2 factory5 = W0.f_2.g;
            g0.r_2.z(composer, factory5);
            W0.e_2 factory6 = W0.f_2.c;
            g0.r_2.D(composer, marginAlt, factory6);
            // Here the fourth size is the literal 47, not a density conversion.
            w0.q_2 baseModifier = G.b_2.q(factory, 0.0f, 0.0f, 0.0f, 47, 7);
            TornColors.Companion.getClass();
            w0.q_2 modifier2 = B.C_2.d(baseModifier, TornColors.backgroundColor, C_2.b);
            g0_2 rowPolic = G.e0_2.a(G.h_2.a, w0.b_2.w, composer, 0);
            long rowId = tab.T;
            int w3 = (int) (rowId ^ (rowId >>> 32));
            p0_2 rowLocals = tab.l();
            w0.q_2 rowModifier = w0.a_2.c(composer, modifier2);
            tab.c0();
            if (tab.S) { tab.k(applier); } else { tab.m0(); }
            g0.r_2.D(composer, rowPolic, factory2);
            g0.r_2.D(composer, rowLocals, factory3);
            g0.r_2.D(composer, w3, factory4);
            g0.r_2.z(composer, factory5);
            g0.r_2.D(composer, rowModifier, factory6);
            j0_2.c(this.activity, null, composer, 0);
            // p(true) closes the background node, so the next node is its sibling inside the outer
            // one.
            tab.p(true);
            w0.q_2 columnModifier = androidx.compose.foundation.layout.b_2.b(w0.n_2.a, 1.0f);
            w0.i_2 cAlign = w0.b_2.u;
            w0.q_2 columnModifier2 = G.q_2.b.f(columnModifier, cAlign);
            O_2 columnPolic = G.m_2.d(align, false);
            long columnId = tab.T;
            int w4 = (int) (columnId ^ (columnId >>> 32));
            p0_2 columnLocals = tab.l();
            w0.q_2 columnModifier3 = w0.a_2.c(composer, columnModifier2);
            tab.c0();
            if (tab.S) { tab.k(applier); } else { tab.m0(); }
            g0.r_2.D(composer, columnPolic, factory2);
            g0.r_2.D(composer, columnLocals, factory3);
            g0.r_2.D(composer, w4, factory4);
            g0.r_2.z(composer, factory5);
            g0.r_2.D(composer, columnModifier3, factory6);
            // Read on every pass, so render gets the current list along with the BrowserViewModel
            // whose drawer callbacks were set above.
            List notifications = (List) this.notifications.getValue();
            BrowserContent.render(notifications, browser, composer, 0);
            tab.p(true);
            // The two p(true) calls close the third node and then the outer node, matching the
            // three openings.
            tab.p(true);
        }
        g9.C_2 unit = g9.C_2.a;
        return unit;
    }
}
