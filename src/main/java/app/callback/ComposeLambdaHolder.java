/*
 * Keeps one shared ComposableLambda wrapping ComposableLayoutLambda.INSTANCE under a fixed key.
 */
package app.callback;

import lambdas.ComposableLambda;

public abstract class ComposeLambdaHolder {
  public static final ComposableLambda cachedLambda = new ComposableLambda(1629265367, ComposableLayoutLambda.INSTANCE, false);
}
