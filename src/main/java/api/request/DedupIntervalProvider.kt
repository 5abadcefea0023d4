/*
 * Supplies the dedup window in milliseconds; null or non-positive disables deduplication.
 */
package api.request

typealias DedupIntervalProvider = () -> Long?
