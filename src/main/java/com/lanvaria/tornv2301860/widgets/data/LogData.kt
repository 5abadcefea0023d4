package com.lanvaria.tornv2301860.widgets.data

/**
 * One entry of the user API "log" object; id is the entry's key in that object.
 */
data class LogData(
    var id: String,
    val log: Int,
    val title: String,
    val timestamp: Long,
    val category: String,
    val params: Params?
) {
    data class Params(val color: String?, val italic: Any?, val bold: Any?)
}
