/*
 * Gives access to one of three process-wide SharedPreferences, chosen by type, and clears channel
 * sync keys from it. The files are held in companion fields, so every instance with the same type
 * shares them. They stay null until initPrefs opens them, and preferences returns null before
 * that. Type 0 reads the lifecycle file, type 1 reads the local cache file, and any other type
 * reads cachePrefs.
 */
package app.sendbird.cache

import android.content.Context
import android.content.SharedPreferences
import app.util.remove

// type 0: lifecycle preferences, 1: local cache preferences, otherwise: cache preferences
class SendbirdPreferences(val type: Int) : PreferenceProvider {

    /**
     * The lock is this instance; the null check makes a repeat call do nothing, and each call
     * returns true.
     */
    @Synchronized
    private fun initLifecyclePrefs(context: Context): Boolean {
        if (lifecyclePrefs != null) return true
        // The application context is stored instead of the caller's context, so the kept
        // preferences do not hold on to it.
        lifecyclePrefs = context.applicationContext.getSharedPreferences(
            "com.sendbird.sdk.messaging.app_lifecycle_preference",
            Context.MODE_PRIVATE
        )
        return true
    }

    @Synchronized
    private fun initLocalCachePrefs(context: Context): Boolean {
        if (localCachePrefs != null) return true
        localCachePrefs = context.applicationContext.getSharedPreferences(
            "com.sendbird.sdk.messaging.local_cache_preference",
            Context.MODE_PRIVATE
        )
        return true
    }

    /**
     * Any type other than 0 opens the local cache file.
     */
    fun initPrefs(context: Context): Boolean {
        return when (type) {
            0 -> initLifecyclePrefs(context)
            else -> initLocalCachePrefs(context)
        }
    }

    override val preferences: SharedPreferences?
        get() = when (type) {
            0 -> lifecyclePrefs
            1 -> localCachePrefs
            else -> cachePrefs
        }

    /**
     * Removes each listed sync-token, completion and synced-URL key through the remove helper,
     * which is given this provider and so acts on the file chosen by type.
     */
    fun clearSyncTokens() {
        remove(this, "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_LASTMESSAGE_V2")
        remove(this, "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_CHRONOLOGICAL_V2")
        remove(this, "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_ALPHABETICAL_V2")
        remove(this, "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_LASTMESSAGE")
        remove(this, "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_CHRONOLOGICAL")
        remove(this, "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_ALPHABETICAL")
        remove(this, "KEY_CHANNEL_SYNC_COMPLETE")
        remove(this, "KEY_FASTEST_COMPLETED_ORDER")
        remove(this, "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN")
        remove(this, "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TS")
        remove(this, "KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")
        remove(this, "KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")
        remove(this, "KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")
    }

    /**
     * The lifecycle, localCache and cache instances wrap types 0, 1 and 2.
     */
    companion object {
        @JvmField
        var lifecyclePrefs: SharedPreferences? = null

        @JvmField
        var localCachePrefs: SharedPreferences? = null

        @JvmField
        var cachePrefs: SharedPreferences? = null

        @JvmField
        val lifecycle = SendbirdPreferences(0)

        @JvmField
        val localCache = SendbirdPreferences(1)

        @JvmField
        val cache = SendbirdPreferences(2)
    }
}
