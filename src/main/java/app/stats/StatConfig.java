/*
 * Value object holding five numbers: minimum interval, request delay range, minimum count,
 * per-request maximum and a lower threshold. SyncTask passes it, along with a collector, to
 * sendStatsIfPossible. The second constructor fixes every value except the interval to defaults.
 * equals, hashCode and toString each cover all five fields.
 */
package app.stats;

import java.util.concurrent.TimeUnit;

public final class StatConfig {
    public long requestDelayRangeSec;
    public int minStatCount;
    public int maxStatCountPerRequest;
    public long minIntervalSec;
    public int lowerThreshold;

    /**
     * The arguments run interval, delay range, minimum count, per-request maximum, lower
     * threshold, which is not the order the fields are declared in.
     */
    public StatConfig(long minIntervalSec, long requestDelayRangeSec, int minStatCount, int maxStatCountPerRequest, int lowerThreshold) {
        this.minStatCount = minStatCount;
        this.minIntervalSec = minIntervalSec;
        this.maxStatCountPerRequest = maxStatCountPerRequest;
        this.lowerThreshold = lowerThreshold;
        this.requestDelayRangeSec = requestDelayRangeSec;
    }

    // bit 2 of defaults selects the default interval of three hours
    public StatConfig(long intervalSec, int defaults) {
        // With defaults = 2 the interval is 10800 seconds whatever intervalSec is, and with
        // defaults = 0 it is intervalSec. The delay range is always 180 seconds, the counts are
        // 100 and 1000, and the threshold is 10.
        this(
                (defaults & 2) != 0 ? TimeUnit.HOURS.toSeconds(3L) : intervalSec,
                TimeUnit.MINUTES.toSeconds(3L),
                100,
                1000,
                10
        );
    }

    @Override
    public String toString() {
        return
                "StatConfig(minStatCount=" + minStatCount +
                        ", minIntervalSec=" + minIntervalSec +
                        ", maxStatCountPerRequest=" + maxStatCountPerRequest +
                        ", lowerThreshold=" + lowerThreshold +
                        ", requestDelayRangeSec=" + requestDelayRangeSec +')';
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StatConfig)) return false;
        StatConfig o1 = (StatConfig) o;
        if (minStatCount != o1.minStatCount) return false;
        if (minIntervalSec != o1.minIntervalSec) return false;
        if (maxStatCountPerRequest != o1.maxStatCountPerRequest) return false;
        if (lowerThreshold != o1.lowerThreshold) return false;
        return requestDelayRangeSec == o1.requestDelayRangeSec;
    }

    @Override
    public int hashCode() {
        int result = minStatCount;
        // Each long is folded into an int by XOR of its high and low 32 bits, the same way
        // Long.hashCode works.
        result = 31 * result + ((int) (minIntervalSec ^ (minIntervalSec >>> 32)));
        result = 31 * result + maxStatCountPerRequest;
        result = 31 * result + lowerThreshold;
        result = 31 * result + ((int) (requestDelayRangeSec ^ (requestDelayRangeSec >>> 32)));
        return result;
    }
}
