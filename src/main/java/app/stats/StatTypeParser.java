/*
 * Looks up a StatEventType by its string value, scanning the constants in declaration order.
 */
package app.stats;

import text.StringUtils2;

public final class StatTypeParser {
    public static StatEventType fromValue(String value) {
        StatEventType[] types = StatEventType.values();
        int count = types.length;

        for(int index = 0; index < count; ++index) {
            StatEventType type = types[index];
            // The first constant whose value matches is returned, and null is returned when none
            // matches.
            boolean b = StringUtils2.isEqual(type.getValue(), value, true);
            if (b) {
                return type;
            }
        }

        return null;
    }
}
