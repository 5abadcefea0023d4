/*
 * Exposes the CacheCleaner.INSTANCE singleton through the static Companion field.
 */
package app.browser3;

public abstract class ConstantsHolder {
    public static final CacheCleaner Companion = CacheCleaner.INSTANCE;
}
