/*
 * Coroutine body that starts a ReloadAllCoroutine with the captured settings and navigator by
 * handing it to B_2.z on the captured scope, then returns C_2.a without waiting for it.
 */
package app.event;

import H9.B_2;
import H9.y_2;

import Z.L0_2;
import Z.s1_2;

import g9.C_2;

public final class BrowserStartupLauncher extends n9.i_2 implements v9.e_2 {
    public final y_2 scope;
    public final L0_2 settings;
    public final s1_2 navigator;

    public BrowserStartupLauncher(y_2 scope, L0_2 settings, s1_2 navigator, l9.d_2 continuation) {
        super(2, continuation);
        this.scope = scope;
        this.settings = settings;
        this.navigator = navigator;
    }

    @Override
    public final l9.d_2 create(Object value, l9.d_2 continuation) {
        return new BrowserStartupLauncher(this.scope, this.settings, this.navigator, continuation);
    }

    @Override
    public final Object invoke(Object value, Object obj) {
        // create returns a fresh instance with the same three fields and the given continuation;
        // the scope argument is only cast, not stored.
        BrowserStartupLauncher launcher = (BrowserStartupLauncher) create((y_2) value, (l9.d_2) obj);
        C_2 unit = C_2.a;
        launcher.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        m9.a_2 state = m9.a_2.COROUTINE_SUSPENDED;
        x9.a_2.D(value);
        // Built fresh on every run with a null continuation, so no reload object is reused between
        // runs.
        ReloadAllCoroutine innerLaunch = new ReloadAllCoroutine(this.settings, this.navigator, null);
        B_2.z(this.scope, null, null, innerLaunch, 3);
        return C_2.a;
    }
}
