/*
 * Supplies two nested screen layers through one two-argument callback whose branch is chosen by
 * kind. An instance with any kind other than 0 wraps its content under a value made from
 * t1.n_2.Rtl, and it builds that content as a new AppContentLambda of kind 0 from its own fields.
 * The kind-0 instance wraps MainScreenContent and BrowserScaffoldContent as slot objects. It hands
 * them, the shared snackbar slot and an open flag read from the navigator to q1_2.a. Both branches
 * return C_2.a.
 */
package app.event;

import H9.y_2;

import X0.s0_2;

import Z.e0_2;
import Z.f0_2;
import Z.q1_2;
import Z.s1_2;

import android.content.Context;

import com.lanvaria.tornv2301860.model.AppViewModel;
import com.lanvaria.tornv2301860.model.BrowserViewModel;
import com.lanvaria.tornv2301860.model.GeneralViewModel;
import com.lanvaria.tornv2301860.model.NotificationViewModel;
import com.lanvaria.tornv2301860.ui.GeneralActivity;

import app.state.H_2;
import app.state.Y0;
import app.state.b0_2;
import app.state.t0_2;

import g9.C_2;

public final class AppContentLambda implements v9.e_2 {
    /**
     * Only 0 is tested, so 1, 2 or -1 all take the default branch and any non-zero kind behaves as
     * the wrapper.
     */
    public final int kind;
    public final s1_2 navigator;
    public final AppViewModel appViewModel;
    public final BrowserViewModel browserViewModel;
    public final GeneralActivity activity;
    public final NotificationViewModel notificationViewModel;
    public final b0_2 state;
    public final Y0 leftState;
    public final Y0 rightState;
    public final Q6.b_2 theme;
    public final GeneralViewModel generalViewModel;
    public final Context context;
    public final y_2 scope;
    public final e0_2 drawerState;
    public final Y0 extraState;

    /**
     * kind comes last here but first in the field list; the wrapper branch relies on this order
     * when it passes 0 as the final argument.
     */
    public AppContentLambda(s1_2 navigator, AppViewModel appViewModel, BrowserViewModel browserViewModel, GeneralActivity activity, NotificationViewModel notificationViewModel, b0_2 state, Y0 leftState, Y0 rightState, Q6.b_2 theme, GeneralViewModel generalViewModel, Context context, y_2 scope, e0_2 drawerState, Y0 extraState, int kind) {
        this.kind = kind;
        this.navigator = navigator;
        this.appViewModel = appViewModel;
        this.browserViewModel = browserViewModel;
        this.activity = activity;
        this.notificationViewModel = notificationViewModel;
        this.state = state;
        this.leftState = leftState;
        this.rightState = rightState;
        this.theme = theme;
        this.generalViewModel = generalViewModel;
        this.context = context;
        this.scope = scope;
        this.drawerState = drawerState;
        this.extraState = extraState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (kind) {
            case 0: {
                g0.l_2 composer = (g0.l_2) obj;
                // obj2 must be a Number and obj a g0.l_2, or the casts throw ClassCastException
                // before anything is built.
                int param = ((Number) obj2).intValue();
                // Only the low two bits count: param 6 gives 6 & 3 = 2, so A() decides whether R()
                // runs instead of building content; param 3 gives 3, so content is always built.
                if ((param & 3) == 2 && ((H_2) composer).A()) {
                    ((H_2) composer).R();
                } else {
                    q0.d_2 snackbar = ComposableLambdas.snackbarLambda;
                    b0_2 state = this.state;
                    AppViewModel appViewModel = this.appViewModel;
                    BrowserViewModel browserViewModel = this.browserViewModel;
                    GeneralActivity activity = this.activity;
                    NotificationViewModel notifVm = this.notificationViewModel;
                    q0.d_2 content = q0.e_2.e(1497473612, new MainScreenContent(appViewModel, browserViewModel, activity, notifVm, state), composer);
                    // True only when the current value under navigator.a.a.g equals f0_2.Open; any
                    // other f0_2 constant yields false.
                    boolean drawerOpen = ((f0_2) this.navigator.a.a.g.getValue()) == f0_2.Open;
                    b0_2 stateRef = this.state;
                    Y0 extraStateVal = this.extraState;
                    Y0 leftStateVal = this.leftState;
                    Y0 rightStateVal = this.rightState;
                    Q6.b_2 themeVal = this.theme;
                    GeneralViewModel generalViewModel = this.generalViewModel;
                    Context contextVal = this.context;
                    y_2 scopeVal = this.scope;
                    s1_2 navigator = this.navigator;
                    e0_2 drawerState = this.drawerState;
                    // Receives every field except kind, so the scaffold slot sees the same view
                    // models, states and scope as the main content.
                    q0.d_2 drawerContent = q0.e_2.e(1106075593, new BrowserScaffoldContent(leftStateVal, rightStateVal, browserViewModel, themeVal, generalViewModel, notifVm, contextVal, scopeVal, navigator, appViewModel, drawerState, stateRef, activity, extraStateVal), composer);
                    // Only the navigator, snackbar slot, content, open flag, drawer slot and
                    // composer carry values here; every other argument is null or zero.
                    q1_2.a(null, this.navigator, null, null, snackbar, null, 0, content, drawerOpen, null, 0.0f, 0L, 0L, 0L, 0L, 0L, drawerContent, composer, 100687872);
                }
                C_2 unit = C_2.a;
                return unit;
            }
            default: {
                g0.l_2 composer = (g0.l_2) obj;
                int param = ((Number) obj2).intValue();
                if ((param & 3) == 2 && ((H_2) composer).A()) {
                    ((H_2) composer).R();
                } else {
                    t0_2 localDirection = s0_2.n.a(t1.n_2.Rtl);
                    Y0 extraStateVal = this.extraState;
                    s1_2 navigator = this.navigator;
                    AppViewModel appViewModel = this.appViewModel;
                    BrowserViewModel browserViewModel = this.browserViewModel;
                    GeneralActivity activity = this.activity;
                    NotificationViewModel notifVm = this.notificationViewModel;
                    b0_2 stateRef = this.state;
                    Y0 leftStateVal = this.leftState;
                    Y0 rightStateVal = this.rightState;
                    Q6.b_2 themeVal = this.theme;
                    GeneralViewModel generalViewModel = this.generalViewModel;
                    Context contextVal = this.context;
                    y_2 scopeVal = this.scope;
                    e0_2 drawerState = this.drawerState;
                    // Passing 0 makes the nested instance take the scaffold branch; it carries the
                    // same fourteen references, so the outer and inner layers share one set of
                    // states and view models.
                    q0.d_2 content = q0.e_2.e(706351559, new AppContentLambda(navigator, appViewModel, browserViewModel, activity, notifVm, stateRef, leftStateVal, rightStateVal, themeVal, generalViewModel, contextVal, scopeVal, drawerState, extraStateVal, 0), composer);
                    g0.r_2.a(localDirection, content, composer, 56);
                }
                C_2 unit = C_2.a;
                return unit;
            }
        }
    }
}
