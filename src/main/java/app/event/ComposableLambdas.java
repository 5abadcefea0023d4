/*
 * Holds three shared d_2 slot objects, built once when the class loads from the bottomBar, drawer
 * and snackbar ComposeSlotFactory values; AppContentLambda passes snackbarLambda into its
 * scaffold.
 */
package app.event;

import q0.d_2;

public abstract class ComposableLambdas {
    public static final d_2 bottomBarLambda;
    public static final d_2 drawerLambda;
    public static final d_2 snackbarLambda;

    static {
        ComposeSlotFactory slotA = ComposeSlotFactory.bottomBar;
        bottomBarLambda = new d_2(895015983, slotA, false);
        ComposeSlotFactory slotB = ComposeSlotFactory.drawer;
        drawerLambda = new d_2(1256871297, slotB, false);
        ComposeSlotFactory slotC = ComposeSlotFactory.snackbar;
        snackbarLambda = new d_2(1841462702, slotC, false);
    }
}
