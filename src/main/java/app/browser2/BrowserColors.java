/*
 * Holds one shared composable lambda that wraps the go button instance.
 */
package app.browser2;

import composable.ComposableLambda;

public abstract class BrowserColors {

    public static final ComposableLambda content = new ComposableLambda(734487667, GoButton.INSTANCE, false);

}
