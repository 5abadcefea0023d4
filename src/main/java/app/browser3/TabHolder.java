/*
 * Exposes one ToastUtils, created when the class loads, as static Companion.
 */
package app.browser3;

public abstract class TabHolder {
    public static final ToastUtils Companion = new ToastUtils();
}
