/*
 * Callback that re-runs BrowserTabFragment.renderContent for the stored URL each time it is
 * invoked with a composer scope, then returns C_2.a.
 */
package app.browser;

import app.state.l_2;
import app.state.r_2;

import g9.C_2;

import v9.e_2;

public final class CallbackInvoker implements e_2 {
    public final BrowserTabFragment fragment;
    public final String downloadUrl;
    public final int data;

    public CallbackInvoker(BrowserTabFragment fragment, String downloadUrl, int downloadId, int source) {
        this.data = source;
        this.fragment = fragment;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public final Object invoke(Object scope, Object changed) {
        // The first argument must be an l_2 or the cast throws; the second argument is ignored.
        l_2 scopeVar = (l_2) scope;
        // Both branches make the same call with r_2.F(1), so the value of data does not change the
        // behaviour.
        switch (data) {
            case 0: {
                int flags = r_2.F(1);
                fragment.renderContent(downloadUrl, scopeVar, flags);
                return C_2.a;
            }
            default: {
                int flags = r_2.F(1);
                fragment.renderContent(downloadUrl, scopeVar, flags);
                return C_2.a;
            }
        }
    }
}
