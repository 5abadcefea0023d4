package com.lanvaria.tornv2301860.utils

import app.browser3.BuiltInAdminIds
import android.content.Context
import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import org.json.JSONArray

object AdminUtils {

    /**
     * Checks whether the current user's id is in the admin user id list stored from the server.
     * Falls back to the built-in [BuiltInAdminIds] list when the stored list is empty or cannot be parsed.
     */
    @JvmStatic
    fun isCurrentUserAdmin(context: Context): Boolean {
        val userRepository = UserRepository(context)
        val userId = userRepository.id
        val serverRepository = ServerRepository(context)

        val adminIdsJson = serverRepository.getAdminUserIds()
        // An empty stored string skips parsing and goes to the built-in list.
        if (adminIdsJson.isNotEmpty()) {
            try {
                val array = JSONArray(adminIdsJson)
                for (i in 0 until array.length()) {
                    // getInt throws on non-numeric entries, which ends in the catch and the
                    // built-in list.
                    if (array.getInt(i) == userId) return true
                }
                // A parsed list is final: users absent from it are not admins.
                return false
            } catch (_: Exception) {}
        }

        // Fall back to the built-in list
        return BuiltInAdminIds.userIds.contains(userId)
    }
}
