/*
 * Holds one form field's settings; options can be assigned after construction.
 */
package app.message

data class MessageFormItem(
    val id: Long,
    val name: String?,
    val required: Boolean?,
    val sortOrder: Int?,
    val placeholder: String?,
    val style: MessageFormStyle?
) {
    var options: List<String>? = null
}
