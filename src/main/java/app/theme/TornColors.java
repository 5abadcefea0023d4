/*
 * Holds a pair of long values, primary and secondary, with equality, hashing and text form built
 * on u_2 and w_2 helpers, plus named static long constants assigned once while the class
 * initializes. TornThemeKt builds instances from a chosen palette's a and f fields and hands them
 * to LocalTornColors. Neither value can change after construction.
 */
package app.theme;

import D0.C_2;
import D0.u_2;

import G.e_2;

import g9.w_2;

public final class TornColors {
    /**
     * Created before the static block runs, because static initializers execute in textual order.
     */
    public static final InitLogLevel Companion = new InitLogLevel();
    public static final long Green;
    public static final long Black;
    public static final long Gray17;
    public static final long White;
    public static final long Gray46;
    public static final long Gray70;
    public static final long GrayBF;
    public static final long GrayA1;
    public static final long GrayCC;
    public static final long Gray66;
    public static final long Gray44;
    public static final long GrayB3;
    public static final long Gray46Variant;
    public static final long Gray6A;
    public static final long GrayF2;
    public static final long GrayC7;
    public static final long GrayAA;
    public static final long GrayF1;
    public static final long GreenVariant;
    public static final long LightGreen;
    public static final long Orange;
    public static final long Red;
    public static final long Blue;
    public static final long Gray2E;

    public final long primary;
    public final long secondary;

    static {
        // Runs once, on first use of the class; the named constants take their values here and
        // keep them for the life of the process.
        C_2.d(4291546059L);
        C_2.d(4286019447L);
        Green = C_2.d(4286951936L);
        C_2.c(1711276032);
        Black = C_2.d(4278190080L);
        Gray17 = C_2.d(4279703319L);
        White = C_2.d(4294967295L);
        C_2.d(4289758815L);
        C_2.d(4292923584L);
        Gray46 = C_2.d(4282795590L);
        Gray70 = C_2.d(4285558896L);
        GrayBF = C_2.d(4290756543L);
        C_2.d(4284637794L);
        C_2.d(4284572001L);
        GrayA1 = C_2.d(4288782753L);
        C_2.d(4280427042L);
        C_2.d(4281545523L);
        GrayCC = C_2.d(4291611852L);
        Gray66 = C_2.d(4284900966L);
        C_2.d(4288256409L);
        Gray44 = C_2.d(4282664004L);
        GrayB3 = C_2.d(4289967027L);
        // Computed from the same argument as Gray46; GreenVariant likewise repeats Green's
        // argument.
        Gray46Variant = C_2.d(4282795590L);
        Gray6A = C_2.d(4285164138L);
        GrayF2 = C_2.d(4294111986L);
        C_2.d(4292730333L);
        GrayC7 = C_2.d(4291282887L);
        GrayAA = C_2.d(4289374890L);
        GrayF1 = C_2.d(4294046193L);
        GreenVariant = C_2.d(4286951936L);
        LightGreen = C_2.d(4287740187L);
        Orange = C_2.d(4292359424L);
        Red = C_2.d(4291373610L);
        C_2.d(4279637526L);
        C_2.d(4283280375L);
        Blue = C_2.d(4278216345L);
        C_2.d(4289323851L);
        C_2.d(4289708914L);
        C_2.d(4286156092L);
        C_2.d(4292408738L);
        C_2.d(4294944936L);
        Gray2E = C_2.d(4281216558L);
        C_2.d(4286951936L);
        C_2.d(4286952256L);
        C_2.d(4284900966L);
        C_2.d(4284900966L);
        C_2.d(4283280375L);
        C_2.d(4294967295L);
        C_2.d(4292730333L);
        C_2.d(4294111986L);
        C_2.d(4291611852L);
        C_2.d(4291611852L);
        C_2.d(4285361517L);
        C_2.d(4283280375L);
        C_2.d(4284900966L);
        C_2.d(4288256409L);
        C_2.d(1098224256068L);
        C_2.d(4290256928L);
        C_2.d(4286951936L);
        C_2.d(4291611852L);
        C_2.d(4284380949L);
        C_2.d(4285361517L);
        C_2.d(1098224256068L);
        C_2.d(4282664004L);
        C_2.d(4288256409L);
    }

    public TornColors(long primary, long secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Identity returns true first, and any object that is not a TornColors, null included, is
     * unequal. Otherwise primary and secondary must both satisfy u_2.c, and secondary is checked
     * only after primary matches.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TornColors)) {
            return false;
        }
        TornColors tornColors = (TornColors) other;
        if (!u_2.c(this.primary, tornColors.primary)) {
            return false;
        }
        if (u_2.c(this.secondary, tornColors.secondary)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int ignored = u_2.k;
        // Combines the two w_2.a results as primary * 31 + secondary, so order matters: if w_2.a
        // gave 1 for primary and 2 for secondary the hash is 33, while swapping them gives 63.
        return w_2.a(this.secondary) + (w_2.a(this.primary) * 31);
    }

    @Override
    public final String toString() {
        // Builds text of the form TornColors(primary=…, secondary=…), passing the literal pieces
        // and the u_2.i form of each value to e_2.O.
        return e_2.O("TornColors(primary=", u_2.i(this.primary), ", secondary=", u_2.i(this.secondary), ")");
    }
}
