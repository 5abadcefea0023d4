/*
 * Builds, once at class load, an int array indexed by GeneralActivityEvents ordinal that gives
 * REDIRECT through NOTIFICATION_SETTINGS_UPDATE the case numbers 1 to 5.
 */
package app.event;

import com.lanvaria.tornv2301860.model.GeneralActivityEvents;

// Ordinal lookup table for switches over GeneralActivityEvents.
public abstract class GeneralActivityEventsMapping {
    /**
     * Ordinals of constants not listed below keep the default 0.
     */
    public static final int[] $SwitchMap$com$lanvaria$tornv2301860$model$GeneralActivityEvents;

    static {
        int[] table = new int[GeneralActivityEvents.values().length];
        // Each entry has its own try, so a NoSuchFieldError for one missing constant leaves only
        // that slot at 0 and the rest are still filled.
        try {
            table[GeneralActivityEvents.REDIRECT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            table[GeneralActivityEvents.NOTIFICATION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            table[GeneralActivityEvents.LOGOUT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            table[GeneralActivityEvents.LOGOUT_WITHOUT_CONFIRMATION.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            table[GeneralActivityEvents.NOTIFICATION_SETTINGS_UPDATE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$lanvaria$tornv2301860$model$GeneralActivityEvents = table;
    }
}
