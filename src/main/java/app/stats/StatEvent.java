/*
 * Base stat event that records a type, an epoch timestamp and a formatted date string, all fixed
 * at construction. toJsonObject copies these three values into a new JsonObject.
 */
package app.stats;

import app.ui2.AppHelpersKt;

import dates.DateFormatter;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public abstract class StatEvent {
    @SerializedName(value = "type")
    private final StatEventType type;

    @SerializedName(value = "ts")
    private final long timestamp;

    @SerializedName(value = "date")
    private final String date;

    public JsonObject toJsonObject() {
        JsonObject uo = new JsonObject();

        // The JSON key written here is stat_type, while Gson serialization of the same field uses
        // type.
        uo.addProperty("stat_type", this.type.getValue());
        uo.addProperty("ts", this.timestamp);
        uo.addProperty("date", this.date);

        return uo;
    }

    public final StatEventType getType() {
        return this.type;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public StatEvent(StatEventType type, long timestamp, int _default) {
        // bit 2 set: the timestamp was not given, use the current time
        if ((_default & 2) != 0) {
            timestamp = AppHelpersKt.currentNetworkTime();
        }

        // If the formatter returns null, the timestamp's decimal digits stand in as the date, so
        // date is never null.
        String formattedDate = DateFormatter.format(timestamp, "yyyy-MM-dd HH:mm:ss");
        if (formattedDate == null) {
            formattedDate = String.valueOf(timestamp);
        }

        this.type = type;
        this.timestamp = timestamp;
        this.date = formattedDate;
    }
}
