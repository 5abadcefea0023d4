/*
 * Holds the tab list as a final, untyped ArrayList that is filled in place.
 */
package app.browser3;

import java.util.ArrayList;

public final class TabList {
    public final ArrayList tabs = new ArrayList<>();
}
