/*
 * Gson model that pairs a push token with its type, with SerializedName pinning the JSON keys to
 * the property names.
 */
package app.session2

import com.google.gson.annotations.SerializedName

data class PushData (
    @SerializedName("token")
    val token: String,
    @SerializedName("tokenType")
    val tokenType: String
)
