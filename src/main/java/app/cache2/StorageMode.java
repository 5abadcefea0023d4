/*
 * Enumerates four storage choices: none, database only, memory only, or both.
 */
package app.cache2;

public enum StorageMode {
    NONE,
    DB_ONLY,
    MEMORY_ONLY,
    DB_AND_MEMORY
}
