package app.di.scoped;

/**
 * Scoped provider.
 */
public final class SingletonProvider implements Provider2 {
  /** Marker for a value that has not been computed yet. */
  public static final Object UNINITIALIZED = new Object();
  /** Factory for the stored value. */
  public volatile Provider2 factory;
  /** The stored value, or {@link #UNINITIALIZED}. */
  public volatile Object value;

  @Override
  public final Object get() {
    // Reads the volatile field once, so the fast path costs a single volatile read.
    Object result = value;
    Object uninitialized = UNINITIALIZED;
    // Double-checked locking: the factory is invoked at most once.
    if (result == uninitialized) {
      Object providedValue;
      synchronized (this) {
        // Re-read under the lock: another thread may have stored the value since the
        // unsynchronized check.
        providedValue = value;
        if (providedValue == uninitialized) {
          providedValue = factory.get();
          // A recursive call may already have stored a different value.
          Object current = value;
          if (current != uninitialized && current != providedValue) {
            throw new IllegalStateException(
                "Scoped provider was invoked recursively returning "
                    + "different results: "
                    + current
                    + " & "
                    + providedValue
                    + ". This is likely due to a "
                    + "circular dependency.");
          }

          value = providedValue;
          // The factory is cleared only after value is set; value is no longer UNINITIALIZED, so
          // the factory is never needed again.
          factory = null;
        }
      }
      return providedValue;
    }
    return result;
  }
}
