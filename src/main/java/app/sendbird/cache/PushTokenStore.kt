/*
 * Reads and clears push tokens kept in SharedPreferences, one string set per PushType, keyed by
 * its value.
 */
package app.sendbird.cache

import android.content.Context
import android.content.SharedPreferences
import app.prefs.PreferencesInitializer
import app.push.PushType

class PushTokenStore(context: Context) {

    /**
     * The preferences are created on first access through PreferencesInitializer.
     */
    private val preferencesLazy: Lazy<SharedPreferences> = lazy(PreferencesInitializer(context, 1))

    fun getPreferences(): SharedPreferences {
        return preferencesLazy.value
    }

    fun getTokens(pushTokenType: PushType): Set<String> {
        // A copy is returned, and a missing key or a null result gives an empty set.
        return getPreferences().getStringSet(pushTokenType.value, LinkedHashSet<String>())?.toSet()
            ?: emptySet()
    }

    @Synchronized
    fun clearTokens() {
        val editor = getPreferences().edit()
        for (pushTokenType in PushType.values()) {
            editor.remove(pushTokenType.value)
        }
        editor.apply()
    }
}
