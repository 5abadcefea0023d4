/*
 * Four configuration states; SyncTask sends stats only when the state is ENABLED.
 */
package app.stats;

public enum ConfigState {
    PENDING,
    ENABLED,
    DISABLED,
    COLLECT_ONLY
}
