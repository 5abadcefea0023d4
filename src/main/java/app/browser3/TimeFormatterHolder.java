/*
 * Exposes one TimeFormatter, created when the class loads, as static Companion.
 */
package app.browser3;

public abstract class TimeFormatterHolder {
    public static final TimeFormatter Companion = new TimeFormatter();
}
