/*
 * Two-argument callback that draws a label through SectionLoader.content, using the text, alpha
 * and style captured at construction.
 */
package app.ui.dialogs;

import app.state.ComposeScope;
import app.state.ErrorRunnable;

import sections.SectionLoader;

import core.UnitResult;

import functions.Callback;

public final class LabelLambda implements Callback {
    public final String text;
    public final float alpha;
    public final int changed;
    public final int style;

    @Override
    public final Object invoke(Object scope, Object i) {
        ComposeScope composer = (ComposeScope) scope;
        // The stored changed flags get bit 1 set and pass through ErrorRunnable.updateFlags before
        // use; the second invoke argument is ignored.
        int changed = ErrorRunnable.updateFlags(this.changed | 1);
        SectionLoader.content(this.text, this.alpha, composer, changed, this.style);
        return UnitResult.INSTANCE;
    }

    public LabelLambda(String text, float alpha, int changed, int style) {
        super();
        this.text = text;
        this.alpha = alpha;
        this.changed = changed;
        this.style = style;
    }
}
