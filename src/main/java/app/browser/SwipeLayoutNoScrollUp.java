package app.browser;

import android.content.Context;

import app.diagnostics.DiagnosticsCallback;

import x3.j_2;
import x3.l_2;

/**
 * Swipe layout that ignores any child scroll-up callback it is given and
 * always installs its own fixed one instead.
 */
public final class SwipeLayoutNoScrollUp extends l_2 {

    public SwipeLayoutNoScrollUp(Context context) {
        super(context);
    }

    @Override
    public void setOnChildScrollUpCallback(j_2 callback) {
        // The given callback is dropped, even null; every call installs a fresh
        // DiagnosticsCallback(20) instead.
        super.setOnChildScrollUpCallback(new DiagnosticsCallback(20));
    }
}
