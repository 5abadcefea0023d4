/*
 * Stat categories, each carrying a string value; NOTIFICATION's value is realtime, not its own
 * name.
 */
package app.stats;

public enum StatType {
    DEFAULT("default"),
    DAILY("daily"),
    NOTIFICATION("realtime");

    public static final StatTypeCompanion Companion = new StatTypeCompanion();

    private final String value;

    StatType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
