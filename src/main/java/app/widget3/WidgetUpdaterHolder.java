/*
 * Holds one shared WidgetViewUpdater, created when the class is first loaded.
 */
package app.widget3;

public abstract class WidgetUpdaterHolder {
    public static final WidgetViewUpdater Companion = new WidgetViewUpdater();
}
