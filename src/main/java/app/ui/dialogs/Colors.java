/*
 * Holds two shared ComposableBlock instances, one wrapping ColorLambdas.primary and one
 * ColorLambdas.secondary, each created with false.
 */
package app.ui.dialogs;

import composition.ComposableBlock;

public abstract class Colors {
    public final static ComposableBlock primaryColors = new ComposableBlock(
            -886757469,
            ColorLambdas.primary,
            false
    );

    public final static ComposableBlock secondaryColors = new ComposableBlock(
            824520898,
            ColorLambdas.secondary,
            false
    );
}
