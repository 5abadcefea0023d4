/*
 * One-argument callback that stores the given Boolean in state and then starts AppDrawerOpenTask
 * for kind 0, or BrowserDrawerOpenTask for any other kind, on the captured scope.
 * MainScreenContent2 registers kind 0 with AppViewModel.setOpenDrawer and kind 1 with
 * BrowserViewModel.setOpenDrawer.
 */
package app.event;

import H9.B_2;
import H9.y_2;

import Z.e0_2;
import Z.s1_2;

import app.state.b0_2;

import g9.C_2;

public final class DrawerStateCallback implements v9.c_2 {
    public final int kind;
    public final y_2 scope;
    public final b0_2 state;
    public final e0_2 drawerOpen;
    public final s1_2 navigator;

    public DrawerStateCallback(y_2 scope, b0_2 state, e0_2 open, s1_2 navigator, int kind) {
        this.kind = kind;
        this.scope = scope;
        this.state = state;
        this.drawerOpen = open;
        this.navigator = navigator;
    }

    @Override 
    public final Object invoke(Object value) {
        int i = this.kind;
        Boolean b = (Boolean) value;
        // A null value makes this call throw NullPointerException, so state is not set and nothing
        // is launched.
        b.booleanValue();
        switch (i) {
            case 0:
                // state is written before the coroutine is handed to B_2.z, in both branches.
                this.state.setValue(b);
                AppDrawerOpenTask coroutine = new AppDrawerOpenTask(this.drawerOpen, this.navigator, null);
                B_2.z(this.scope, null, null, coroutine, 3);
                break;
            default:
                this.state.setValue(b);
                BrowserDrawerOpenTask coro3 = new BrowserDrawerOpenTask(this.drawerOpen, this.navigator, null);
                B_2.z(this.scope, null, null, coro3, 3);
                break;
        }
        return C_2.a;
    }
}
