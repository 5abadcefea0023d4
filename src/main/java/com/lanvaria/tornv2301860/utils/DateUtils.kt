/*
 * Turns the gap between two times into a short label: one whole count plus a unit symbol, or "<1"
 * plus the minute symbol. calculateTimeDifference walks the TimeType values in declaration order
 * and returns the first unit whose count reaches 1. The counts come from a chain of private
 * converters, each dividing the result of the one below it.
 */
package com.lanvaria.tornv2301860.utils

import com.lanvaria.tornv2301860.enums.TimeType

open class DateUtils {
    companion object {
        private const val TAG = "DateUtils"
        fun calculateTimeDifference(currentTime: Long, eventTime: Long): String {
            // The gap is treated as seconds, since getSecondsFromTimestamp returns it unchanged. A
            // negative gap makes every count fall below 1, which gives the "<1" minute label.
            val timeDifference = currentTime - eventTime

            enumValues<TimeType>().forEach {
                when (it) {
                    TimeType.YEAR -> checkTime(getYearsFromTimestamp(timeDifference), it)?.let { time ->
                        return time
                    }

                    TimeType.MONTH -> checkTime(getMonthFromTimestamp(timeDifference), it)?.let { time ->
                        return time
                    }

                    TimeType.WEEK -> checkTime(getWeeksFromTimestamp(timeDifference), it)?.let { time ->
                        return time
                    }

                    TimeType.DAY -> checkTime(getDaysFromTimestamp(timeDifference), it)?.let { time ->
                        return time
                    }

                    TimeType.HOUR -> checkTime(getHoursFromTimestamp(timeDifference), it)?.let { time ->
                        return time
                    }

                    TimeType.MINUTE -> checkTime(
                        getMinutesFromTimestamp(timeDifference),
                        it
                    )?.let { time ->
                        return time
                    }

                    // Reaching SECOND ends the loop with the under-a-minute label, whatever its
                    // own count is.
                    TimeType.SECOND -> {
                        checkTime(
                            getSecondsFromTimestamp(timeDifference),
                            it
                        )
                        return "<1" + TimeType.MINUTE.symbol
                    }
                }
            }
            return "<1" + TimeType.MINUTE.symbol
        }

        private fun checkTime(time: Long, type: TimeType): String? {
            if (time >= 1) {
                return time.toString() + type.symbol
            }
            return null
        }
        
        private fun getSecondsFromTimestamp(timestamp: Long): Long {
            return timestamp
        }

        /**
         * Integer division truncates at each step. For example, 7,200 seconds gives 120 minutes, 2
         * hours and 0 days, so hours is the largest unit with a count of 1 or more.
         */
        private fun getMinutesFromTimestamp(timestamp: Long): Long {
            return getSecondsFromTimestamp(timestamp) / 60
        }

        private fun getHoursFromTimestamp(timestamp: Long): Long {
            return getMinutesFromTimestamp(timestamp) / 60
        }

        private fun getDaysFromTimestamp(timestamp: Long): Long {
            return getHoursFromTimestamp(timestamp) / 24
        }

        private fun getWeeksFromTimestamp(timestamp: Long): Long {
            return getDaysFromTimestamp(timestamp) / 7
        }

        private fun getMonthFromTimestamp(timestamp: Long): Long {
            // Months are fixed 30-day blocks and years are 12 of them, so 360 days already count
            // as 1 year.
            return getDaysFromTimestamp(timestamp) / 30
        }

        private fun getYearsFromTimestamp(timestamp: Long): Long {
            return getMonthFromTimestamp(timestamp) / 12
        }
    }

}
