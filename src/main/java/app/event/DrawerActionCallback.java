/*
 * No-argument callback that starts a drawer coroutine on the captured scope via B_2.z: kind 0
 * starts Reload, any other kind BrowserDrawerCloseTask, both with drawerState and navigator.
 * MainScreenContent2 registers kind 0 as the AppViewModel close-drawer callback and kind 1 as the
 * BrowserViewModel one.
 */
package app.event;

import H9.B_2;
import H9.y_2;

import Z.e0_2;
import Z.s1_2;

import g9.C_2;

public final class DrawerActionCallback implements v9.a_2 {
    public final int kind;
    public final y_2 scope;
    public final e0_2 drawerState;
    public final s1_2 navigator;

    public DrawerActionCallback(y_2 scope, e0_2 drawerState, s1_2 navigator, int kind) {
        this.kind = kind;
        this.scope = scope;
        this.drawerState = drawerState;
        this.navigator = navigator;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                Reload reload = new Reload(drawerState, navigator, null);
                B_2.z(scope, null, null, reload, 3);
                break;
            default:
                BrowserDrawerCloseTask coroutine = new BrowserDrawerCloseTask(drawerState, navigator, null);
                B_2.z(scope, null, null, coroutine, 3);
                break;
        }
        return C_2.a;
    }
}
