/*
 * Holds a form field's layout, option lists and result count.
 */
package app.message

data class MessageFormStyle (
    val layout: MessageFormLayout?,
    val options: List<String>?,
    val defaultOptions: List<String>?,
    val resultCount: MessageFormResultCount?
)
