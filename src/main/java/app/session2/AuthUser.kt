/*
 * Builds a user record from a Gson JsonObject, falling back from user_id to guest_id, nickname to
 * name and profile_url to image. toJsonObject writes it back under the primary keys only. Identity
 * is userId alone: equals and hashCode ignore every other field, so two records with the same id
 * and different nicknames compare equal.
 */
package app.session2

import app.util2.AppUtils
import auth2.SessionContext
import com.google.gson.JsonObject
import h9.z_2
import hashing.HashHelper
import jsonutil.JsonHelper
import java.util.concurrent.ConcurrentHashMap

class AuthUser(context: SessionContext, json: JsonObject) {
    val userId: String

    var nickname: String
    var profileImageUrl: String
    val friendDiscoveryKey: String?
    val friendName: String?
    val metaData: ConcurrentHashMap<String, String>
    val isOnline: Boolean?
    val lastSeenAt: Long
    val isActive: Boolean
    val requireAuthForProfileImage: Boolean
    val preferredLanguages: List<String>?

    init {
        // If getStringOrDefault falls back to its default text, every such user gets that same
        // userId, and all of them compare equal.
        val str1 = AppUtils.getStringOrNull(json,"user_id") ?: AppUtils.getStringOrDefault(json, "guest_id","Failed to parse user id.")

        userId = str1
        nickname = AppUtils.getStringOrNull(json,"nickname") ?: AppUtils.getStringOrDefault(json, "name","")
        profileImageUrl = AppUtils.getStringOrNull(json,"profile_url") ?: AppUtils.getStringOrDefault(json, "image","")
        friendDiscoveryKey = AppUtils.getStringOrNull(json,"friend_discovery_key")
        friendName = AppUtils.getStringOrNull(json,"friend_name")
        metaData = ConcurrentHashMap()
        isOnline = AppUtils.getBooleanOrNull(json,"is_online")
        lastSeenAt = AppUtils.getLongOrDefault(json, "last_seen_at", 0L)
        isActive = AppUtils.getBooleanOrDefault(json, "is_active", true)
        requireAuthForProfileImage = AppUtils.getBooleanOrDefault(json, "require_auth_for_profile_image", false)

        // A missing metadata object leaves the map empty. ConcurrentHashMap rejects null keys and
        // values, so the map returned by getStringMap must contain none.
        metaData.putAll(
            AppUtils.getJsonObject(json, "metadata")?.let(AppUtils::getStringMap)
                ?: emptyMap()
        )

        preferredLanguages = AppUtils.getList(json, "preferred_languages")
    }

    /**
     * Only the primary key names are written, so data read from guest_id, name or image comes back
     * under user_id, nickname and profile_url. A null isOnline is written as JSON null by
     * addProperty, while the optional strings and the list go through addToJson.
     */
    fun toJsonObject(): JsonObject {
        val jsonObject = JsonObject()
        jsonObject.addProperty("user_id", userId)
        jsonObject.addProperty("nickname", nickname)
        jsonObject.addProperty("profile_url", profileImageUrl)
        AppUtils.addToJson(jsonObject, "friend_discovery_key", friendDiscoveryKey)
        AppUtils.addToJson(jsonObject, "friend_name", friendName)
        jsonObject.add("metadata", AppUtils.toJsonObject(metaData))
        jsonObject.addProperty("last_seen_at", lastSeenAt)
        jsonObject.addProperty("is_active", isActive)
        AppUtils.addToJson(jsonObject, "preferred_languages", preferredLanguages?.let { JsonHelper.toJson(it) })
        jsonObject.addProperty("require_auth_for_profile_image", requireAuthForProfileImage)
        jsonObject.addProperty("is_online", isOnline)
        return jsonObject
    }

    // equals and hashCode by userId.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // This also rejects null, since null?.javaClass is null and never equals the class.
        if (other?.javaClass != AuthUser::class.java) return false
        other as AuthUser
        if (userId != other.userId) return false
        return true
    }

    override fun hashCode(): Int {
        // Depends on userId only, which keeps it consistent with equals.
        return HashHelper.hash(userId)
    }

    /**
     * Some labels differ from the JSON keys, such as plainProfileImageUrl and requireAuth, and
     * metaData is rendered through z_2.R.
     */
    override fun toString(): String {
        return "AuthUser(" +
            "userId='$userId', " +
            "nickname='$nickname', " +
            "plainProfileImageUrl='$profileImageUrl', " +
            "friendDiscoveryKey=$friendDiscoveryKey, " +
            "friendName='$friendName', " +
            "metaData=${z_2.R(metaData)}, " +
            "isOnline=$isOnline, " +
            "lastSeenAt=$lastSeenAt, " +
            "isActive=$isActive, " +
            "preferredLanguages=$preferredLanguages, " +
            "requireAuth=" + "$requireAuthForProfileImage" +
            ")"
    }
}
