package app.browser

import android.webkit.ValueCallback
import kotlin.jvm.internal.Ref

/**
 * Extension to clean and convert JS array string to Kotlin list.
 * Returns null if the value is not an array or cannot be parsed.
 */
internal fun String?.toUrlList(): List<String>? {
    return try {
        // The callback receives the JSON.stringify output as a quoted JSON string, so outer quotes
        // and escaped quotes are stripped first.
        val cleaned = this?.trim('"')?.replace("\\\"", "\"")
        // Null input or a non-array value returns null.
        if (cleaned == null || !cleaned.startsWith("[")) return null

        // An empty array "[]" produces an empty list.
        cleaned.removeSurrounding("[", "]")
            .split(Regex("\"\\s*,\\s*\""))
            .map { it.trim().trim('"') }
            .filter { it.isNotEmpty() }
    } catch (e: Exception) {
        Logger.e("Failed to parse URL list", e)
        null
    }
}

internal class UrlListCallback(
    private val result: Ref.ObjectRef<List<String>>,
    private val modeInternal: Int,
) : ValueCallback<String?> {
    override fun onReceiveValue(value: String?) {
        // Both modes parse and store the same way.
        when (modeInternal) {
            0 -> {
                val urls = value.toUrlList()
                // On a failed parse the previous element is kept, so the caller's initial empty
                // list remains.
                if (urls != null) {
                    result.element = urls
                }
            }
            else -> {
                val urls = value.toUrlList()
                if (urls != null) {
                    result.element = urls
                }
            }
        }
    }
}
