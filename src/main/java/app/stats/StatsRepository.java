/*
 * Wraps a ContextLambda with mode 5 over the given Context in the Lazy held by statsLazy.
 */
package app.stats;

import android.content.Context;

import app.session.ContextLambda;

import core.Lazy;

import utils.CollectionUtils;

public final class StatsRepository {
    public final Lazy statsLazy;

    public StatsRepository(Context context) {
        statsLazy = CollectionUtils.lazy(new ContextLambda(context, 5));
    }
}
