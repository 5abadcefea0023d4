/*
 * Composable lambda that renders the indexed content for its stored index, passing on the composer
 * from its first argument and fresh update flags.
 */
package app.browser2;

import androidx.room.ActionRunner;

import app.state.ComposerHelper;
import app.state.ComposerScope;

import core.UnitResult;

import functions.Function2;

public final class IndexedAction implements Function2 {
    public final int index;

    public IndexedAction(int index, int changed) {
        this.index = index;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ComposerScope composer = (ComposerScope) obj;
        int changed = ComposerHelper.getUpdateChangedFlags(1);
        ActionRunner.IndexedContent(this.index, composer, changed);
        return UnitResult.INSTANCE;
    }
}
