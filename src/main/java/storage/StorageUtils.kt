package storage

import android.content.Context

/**
 * Storage helpers of the encrypted preferences.
 */
object StorageUtils {
    /**
     * Drops the encrypted preferences file with the keysets it holds, so the next open starts with
     * new keysets (used when the stored ones can no longer be decrypted).
     */
    @JvmStatic
    fun resetSecurePrefs(context: Context) {
        context.deleteSharedPreferences("secure_prefs")
    }
}
