/*
 * Pairs a group number with a nullable data offset, compared by value.
 */
package app.trace

internal data class ObjectLocation(val group: Int, val dataOffset: Int?)
