/*
 * Converts between a Date and its millisecond epoch timestamp for Room columns, and passes null
 * through unchanged in both directions.
 */
package com.lanvaria.tornv2301860.database.utils;

import androidx.room.TypeConverter;

import java.util.Date;

public class Converters {
    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
