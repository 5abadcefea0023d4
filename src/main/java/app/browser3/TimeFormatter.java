package app.browser3;

import kotlin.NoWhenBranchMatchedException;

import units.ElapsedUnit;

public final class TimeFormatter {

    /**
     * Both times are in seconds; diff is nowSeconds minus itemSeconds. Months count as 30 days and
     * years as 360. The first unit in ElapsedUnit order with a count of at least 1 wins. An
     * itemSeconds later than nowSeconds gives a negative diff and ends at "<1m".
     */
    public static String formatElapsed(long nowSeconds, long itemSeconds) {
        long diff = nowSeconds - itemSeconds;
        for (ElapsedUnit timeUnit : ElapsedUnit.values()) {
            String formatUnit = null;
            switch (timeUnit) {
                case YEARS:
                    formatUnit = formatUnit(diff / 60 / 60 / 24 / 30 / 12, timeUnit);
                    break;
                case MONTHS:
                    formatUnit = formatUnit(diff / 60 / 60 / 24 / 30, timeUnit);
                    break;
                case WEEKS:
                    formatUnit = formatUnit(diff / 60 / 60 / 24 / 7, timeUnit);
                    break;
                case DAYS:
                    formatUnit = formatUnit(diff / 60 / 60 / 24, timeUnit);
                    break;
                case HOURS:
                    formatUnit = formatUnit(diff / 60 / 60, timeUnit);
                    break;
                case MINUTES:
                    formatUnit = formatUnit(diff / 60, timeUnit);
                    break;
                case SECONDS:
                    // The seconds count is discarded; anything under a minute shows as "<1m".
                    formatUnit(diff, timeUnit);
                    formatUnit = "<1m";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            if (formatUnit == null) {
                continue;
            } else {
                return formatUnit;
            }
        }
        return "<1m";
    }

    public static String formatUnit(long value, ElapsedUnit timeUnit) {
        // Zero and negative values give null, so the caller moves on to the next unit.
        return value >= 1 ? value + timeUnit.suffix : null;
    }
}
