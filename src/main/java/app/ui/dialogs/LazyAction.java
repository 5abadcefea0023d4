/*
 * Back callback that, on each back event, runs whatever Function0 the RefreshState holds at that
 * moment rather than one captured when it was created.
 */
package app.ui.dialogs;

import app.state.RefreshState;

import functions.Function0;

import navigation.BackCallback;

public final class LazyAction extends BackCallback {
    public final RefreshState action;

    public LazyAction(RefreshState action) {
        super(true);
        this.action = action;
    }

    @Override
    public final void onBack() {
        ((Function0) action.getValue()).invoke();
    }
}
