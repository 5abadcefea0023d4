/*
 * Callable run against a StatManager that either sends stats or flushes buffers, depending on
 * mode. Mode 0 walks the manager's flushers map from StatType to collector and asks the manager to
 * send each type using that type's own config. Any other mode flushes the buffer of every
 * collector in the map. Both paths return UnitResult.INSTANCE.
 */
package app.stats;

import collector.StatCollectorContract;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import core.UnitResult;

public final class SyncTask implements Callable {
    public final int mode;
    public final StatManager owner;

    private UnitResult sendStats() {
        Object mapflushers = this.owner.flushers;
        StatManager manager = this.owner;
        // Sending is skipped entirely unless the state is ENABLED, so PENDING, DISABLED and
        // COLLECT_ONLY return without work.
        boolean shouldSync = manager.state == ConfigState.ENABLED;
        if (shouldSync) {
            Collection keys = ((Map) mapflushers).keySet();
            Iterator iterator = keys.iterator();

            while (iterator.hasNext()) {
                StatType statType = (StatType) iterator.next();
                StatConfig config = manager.getStatConfig(statType);
                StatCollectorContract collector = (StatCollectorContract) ((Map) mapflushers).get(statType);
                if (collector != null) {
                    // Types with no collector are skipped; the true flag and the null argument go
                    // to sendStatsIfPossible unchanged.
                    manager.sendStatsIfPossible(config, collector, true, null);
                }
            }
        }

        return UnitResult.INSTANCE;
    }

    private UnitResult flushAll() {
        Collection values = ((Map) this.owner.flushers).values();
        Iterator iterator = values.iterator();

        while (iterator.hasNext()) {
            StatCollectorContract repo = (StatCollectorContract) iterator.next();

            // Flushing runs whatever the manager's state is.
            repo.buffer.flush();
        }

        return UnitResult.INSTANCE;
    }

    public SyncTask(StatManager owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object call() {
        switch (mode) {
            case 0:
                return this.sendStats();
            default:
                return this.flushAll();
        }
    }
}
