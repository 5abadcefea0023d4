/*
 * Enumerates three cache outcomes: CACHE_MISS, CACHE_HIT and CACHE_FETCH.
 */
package app.stats;

public enum CacheResult {
    CACHE_MISS,
    CACHE_HIT,
    CACHE_FETCH;
}
