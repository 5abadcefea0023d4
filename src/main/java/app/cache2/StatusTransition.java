/*
 * Enumerates seven constants, from PENDING_CREATED through TRANSLATED to NOTHING.
 */
package app.cache2;

/**
 * Transitions between sending states.
 */
public enum StatusTransition {
    PENDING_CREATED,
    PENDING_TO_FAILED,
    PENDING_TO_SUCCEEDED,
    FAILED_TO_SUCCEEDED,
    FAILED_TO_PENDING,
    TRANSLATED,
    NOTHING,
}
