/*
 * Keeps the signed-in user's profile and credentials in two SharedPreferences stores. Id,
 * username, email, the token timestamp and the pending-logout and 2FA flags live in the
 * "SharedPrefManager" file. The api value, the hash and every token string live in the store
 * returned by EncryptedPrefsProvider. Getters read their key on every call, and setters write
 * through one long-lived editor per store using apply(). userLogin() writes a login result into
 * both stores, isLoggedIn treats any stored id other than -1 as signed in, and logout() empties
 * both stores except for token.
 */
package com.lanvaria.tornv2301860.db.shared.repository

import android.content.Context
import android.content.SharedPreferences
import com.lanvaria.tornv2301860.db.shared.data.UserData
import com.lanvaria.tornv2301860.db.shared.data.UserLoginData
import app.browser3.EncryptedPrefsProvider

class UserRepository(context: Context) {
    /**
     * The u_ prefix keeps these keys apart from SystemRepository's s_ keys, which sit in the same
     * file.
     */
    companion object {
        private const val USER_DATA_ID = "u_id"
        private const val USER_DATA_USERNAME = "u_username"
        private const val USER_DATA_EMAIL = "u_email"
        private const val USER_DATA_API = "u_api"
        private const val USER_DATA_HASH = "u_hash"
        private const val USER_DATA_TOKEN = "u_token"
        private const val USER_DATA_TOKEN_GENERATION_TIMESTAMP = "u_token_generation_timestamp"
        private const val USER_DATA_REFRESH_TOKEN = "u_refresh_token"
        private const val USER_DATA_ACCESS_TOKEN = "u_access_token"
        private const val USER_DATA_API_TOKEN = "u_api_token"
        private const val USER_DATA_APP_VERSION = "u_app_version"
        private const val USER_DATA_2FA_ENABLED = "u_data_2fa_enabled"
        private const val USER_DATA_2FA_PASSED = "u_data_2fa_passed"
        private const val USER_DATA_SENDBIRD_SESSION_TOKEN = "u_data_sendbird_session_token"
        private const val USER_DATA_FIRST_LOGIN_TOKEN = "u_first_login_token"
        private const val USER_DATA_PENDING_LOGOUT = "u_data_pending_logout"
    }

    /**
     * Same file name as SystemRepository, so the two classes share one store.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("SharedPrefManager", Context.MODE_PRIVATE)
    /**
     * A single editor is kept for the life of the instance. Each setter adds its change and calls
     * apply(), which commits everything pending in the editor, after which the editor is reused.
     */
    private val editor: SharedPreferences.Editor = sharedPreferences.edit()
    /**
     * The credential strings below are kept in this store rather than in sharedPreferences.
     */
    private val securePreferences: SharedPreferences = EncryptedPrefsProvider.getEncryptedPrefs(context)
    private val secureEditor: SharedPreferences.Editor = securePreferences.edit()

    /**
     * Reads -1 when no id is stored. isLoggedIn and isLoggedInWith2fa depend on that value, so
     * storing -1 makes the user read as logged out.
     */
    var id: Int
        get() = sharedPreferences.getInt(USER_DATA_ID, -1)
        set(value) {
            editor.putInt(USER_DATA_ID, value).apply()
        }


    /**
     * getString is given a non-null default, so for an absent key !! receives that default and
     * does not throw.
     */
    var username: String
        get() = sharedPreferences.getString(USER_DATA_USERNAME, "")!!
        set(value) {
            editor.putString(USER_DATA_USERNAME, value).apply()
        }


    var email: String
        get() = sharedPreferences.getString(USER_DATA_EMAIL, "")!!
        set(value) {
            editor.putString(USER_DATA_EMAIL, value).apply()
        }


    var api: String
        get() = securePreferences.getString(USER_DATA_API, "")!!
        set(value) {
            secureEditor.putString(USER_DATA_API, value).apply()
        }


    var hash: String
        get() = securePreferences.getString(USER_DATA_HASH, "")!!
        set(value) {
            secureEditor.putString(USER_DATA_HASH, value).apply()
        }


    var token: String
        get() = securePreferences.getString(USER_DATA_TOKEN, "")!!
        set(value) {
            secureEditor.putString(USER_DATA_TOKEN, value).apply()
        }


    /**
     * Kept in the plain file while token itself is kept in the other store. Reads 0 when absent.
     */
    var tokenGenerationTimestamp: Long
        get() = sharedPreferences.getLong(USER_DATA_TOKEN_GENERATION_TIMESTAMP, 0)
        set(value) {
            editor.putLong(USER_DATA_TOKEN_GENERATION_TIMESTAMP, value).apply()
        }


    var refreshToken: String
        get() = securePreferences.getString(USER_DATA_REFRESH_TOKEN, "")!!
        set(value) {
            secureEditor.putString(USER_DATA_REFRESH_TOKEN, value).apply()
        }


    var accessToken: String
        get() = securePreferences.getString(USER_DATA_ACCESS_TOKEN, "")!!
        set(value) {
            secureEditor.putString(USER_DATA_ACCESS_TOKEN, value).apply()
        }

    var sendbirdSessionToken: String
        get() = securePreferences.getString(USER_DATA_SENDBIRD_SESSION_TOKEN, "")!!
        set(value) {
            secureEditor.putString(USER_DATA_SENDBIRD_SESSION_TOKEN, value).apply()
        }


    /**
     * Reads false when absent. logout() clears this flag together with the rest of the file.
     */
    var pendingLogout: Boolean
        get() = sharedPreferences.getBoolean(USER_DATA_PENDING_LOGOUT, false)
        set(value) {
            editor.putBoolean(USER_DATA_PENDING_LOGOUT, value).apply()
        }


    var apiToken: String
        get() = securePreferences.getString(USER_DATA_API_TOKEN, "")!!
        set(value) {
            secureEditor.putString(USER_DATA_API_TOKEN, value).apply()
        }

    var firstLoginToken: String
        get() = securePreferences.getString(USER_DATA_FIRST_LOGIN_TOKEN, "")!!
        set(value) {
            secureEditor.putString(USER_DATA_FIRST_LOGIN_TOKEN, value).apply()
        }

    /**
     * Reads false until set. isLoggedInWith2fa requires this flag in addition to a stored id.
     */
    var is2faPassed: Boolean
        get() = sharedPreferences.getBoolean(USER_DATA_2FA_PASSED, false)
        set(value) {
            editor.putBoolean(USER_DATA_2FA_PASSED, value).apply()
        }

    /**
     * True for any stored id except -1, including 0.
     */
    val isLoggedIn: Boolean
        get() = sharedPreferences.getInt(USER_DATA_ID, -1) != -1

    /**
     * Both conditions read the plain file. For example, id 42 with is2faPassed false gives false.
     */
    val isLoggedInWith2fa: Boolean
        get() = sharedPreferences.getInt(USER_DATA_ID, -1) != -1 && is2faPassed

    /**
     * Copies token before the wipe and writes it back afterwards, so token is the only value that
     * survives in the other store. clear() empties the whole file, so SystemRepository's s_ keys
     * in SharedPrefManager are removed as well and read back as their defaults.
     */
    fun logout() {
        val token = token
        editor.clear().apply()
        secureEditor.clear().apply()
        this.token = token
    }

    /**
     * Reads the keys directly instead of going through the properties. The casts to String take
     * the place of !!, and an absent id comes back as 0. Only the ten listed fields are filled;
     * the 2FA flags, pending logout and the other two tokens are not included.
     */
    fun read(): com.lanvaria.tornv2301860.db.shared.data.UserData {
        return com.lanvaria.tornv2301860.db.shared.data.UserData(
            id = sharedPreferences.getInt(USER_DATA_ID, 0),
            username = sharedPreferences.getString(USER_DATA_USERNAME, "") as String,
            email = sharedPreferences.getString(USER_DATA_EMAIL, "") as String,
            api = securePreferences.getString(USER_DATA_API, "") as String,
            hash = securePreferences.getString(USER_DATA_HASH, "") as String,
            token = securePreferences.getString(USER_DATA_TOKEN, "") as String,
            tokenGenerationTimestamp = sharedPreferences.getLong(USER_DATA_TOKEN_GENERATION_TIMESTAMP, 0L),
            accessToken = securePreferences.getString(USER_DATA_ACCESS_TOKEN, "") as String,
            refreshToken = securePreferences.getString(USER_DATA_REFRESH_TOKEN, "") as String,
            apiToken = securePreferences.getString(USER_DATA_API_TOKEN, "") as String
        )
    }

    /**
     * Writes to each store in its own batch and applies each one separately. hash, token, the
     * token timestamp and the 2FA flags are left unchanged, so any earlier values stay.
     */
    fun userLogin(userLoginModel: UserLoginData) {
        editor.putInt(USER_DATA_ID, userLoginModel.id)
            .putString(USER_DATA_USERNAME, userLoginModel.username)
            .putString(USER_DATA_EMAIL, userLoginModel.email)
            .apply()
        // This runs after the plain-file batch has been applied, so isLoggedIn is already true in
        // memory before these credential puts are applied.
        secureEditor.putString(USER_DATA_API, userLoginModel.api)
            .putString(USER_DATA_ACCESS_TOKEN, userLoginModel.accessToken)
            .putString(USER_DATA_REFRESH_TOKEN, userLoginModel.refreshToken)
            .putString(USER_DATA_API_TOKEN, userLoginModel.apiToken)
            .apply()
    }
}
