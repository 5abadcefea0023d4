/*
 * Enum of two storage keys: a custom key and a message-collection access time.
 */
package app.storage;

public enum StorageKey {
    CUSTOM,
    MESSAGE_COLLECTION_ACCESSED_AT
}
