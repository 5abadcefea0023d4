/*
 * Holds a group key, optional source info and an optional group offset.
 */
package app.trace

import app.startup.InitCallback

internal data class ComposeStackTraceFrame(
    val groupKey: Int,
    val sourceInfo: InitCallback?,
    val groupOffset: Int?
)
