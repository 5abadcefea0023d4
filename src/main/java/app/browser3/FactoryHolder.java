/*
 * Exposes one AppHelper, created when the class loads, as static Companion.
 */
package app.browser3;

public abstract class FactoryHolder {
    public static final AppHelper Companion = new AppHelper();
}
