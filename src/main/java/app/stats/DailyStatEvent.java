/*
 * Stat event tied to a calendar day, with a key that groups events by day and stat type.
 */
package app.stats;

import dates.DateFormatter;

import com.google.gson.annotations.SerializedName;

public abstract class DailyStatEvent extends StatEvent {
    @SerializedName("statType")
    private final StatEventType statType;

    public final String getDailyKey() {
        // The key is the yyyyMMdd day, an underscore, then the type's value; if formatting yields
        // null, the empty string is returned.
        String formattedDay = DateFormatter.format(this.getTimestamp(), "yyyyMMdd");
        if (formattedDay != null) {
            String key = formattedDay + "_" + this.statType.getValue();
            if (key != null) {
                return key;
            }
        }

        return "";
    }

    public DailyStatEvent(StatEventType statType, long timestamp) {
        // Flag 4 leaves bit 2 clear (4 & 2 = 0), so the given timestamp is kept.
        super(statType, timestamp, 4);

        this.statType = statType;
    }
}
