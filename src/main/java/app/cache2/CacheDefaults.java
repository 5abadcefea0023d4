/*
 * Holds the shared cache retention period: three days, in milliseconds.
 */
package app.cache2;

import java.util.concurrent.TimeUnit;

public abstract class CacheDefaults {
    public static final long RETENTION_MILLIS = TimeUnit.DAYS.toMillis(3);
}
