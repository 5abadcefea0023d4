/*
 * Enumerates where data goes: memory, database, or both.
 */
package app.cache2;

public enum StorageTarget {
    MEMORY,
    DB,
    MEMORY_AND_DB
}
