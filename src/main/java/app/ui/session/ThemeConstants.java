/*
 * Holds two u_2 constants, each wrapping its own A0_2 built with 12.
 */
package app.ui.session;

import B.A0_2;

import app.state.u_2;

public abstract class ThemeConstants {

    public static final u_2 LIGHT_THEME = new u_2(new A0_2(12));
    public static final u_2 DARK_THEME = new u_2(new A0_2(12));
}
