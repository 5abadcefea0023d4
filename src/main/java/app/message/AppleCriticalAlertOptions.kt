/*
 * Holds the name and volume of an Apple critical alert, which default to "default" and 1.0. It
 * writes them to a JSON object under the same keys that Gson uses for its fields.
 */
package app.message

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.util.Objects

data class AppleCriticalAlertOptions @JvmOverloads constructor(
    @SerializedName("name")
    val name: String = "default",
    @SerializedName("volume")
    val volume: Double = 1.0,
) {
    fun toJson(): JsonObject {
        return JsonObject().apply {
            addProperty("name", name)
            addProperty("volume", volume)
        }
    }

    /**
     * Hashes the same two fields that the generated data-class equals compares.
     */
    override fun hashCode(): Int {
        return Objects.hash(name, volume)
    }

    override fun toString(): String {
        return "AppleCriticalAlertOptions{name='$name', volume=$volume}"
    }
}
