/*
 * Stat event whose timestamp is always the current network time, because flag 6 sets bit 2.
 */
package app.stats;

public abstract class TypedStatEvent extends StatEvent {
    public TypedStatEvent(StatEventType statType) {
        super(statType, 0L, 6);
    }
}
