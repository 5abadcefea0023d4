/*
 * Loads the stored device info at construction by decoding the JSON string under
 * KEY_PUSH_DEVICE_INFO with the shared Gson instance. deviceInfo stays null when nothing is
 * stored. deviceInfoStore is built lazily from JsonPropertyAdder with kind 29 on first access and
 * cast to PushTokenStore.
 */
package app.session2

import android.content.Context
import auth2.GsonHolder
import auth2.SessionContext
import app.sendbird.cache.PushTokenStore
import app.sendbird.cache.SendbirdPreferences
import app.work.JsonPropertyAdder
import channel.Logger2
import prefs.AppPreferences

class PushManager(
    val applicationContext: Context,
    val context: SessionContext,
) {
    private val deviceInfoLazy = lazy(JsonPropertyAdder(this, 29))
    var deviceInfo: PushDeviceInfo?
    val deviceInfoStore: PushTokenStore
        get() = deviceInfoLazy.value as PushTokenStore

    init {
        val cacheHandler = SendbirdPreferences.cacheStore
        Logger2.log("device info: " + AppPreferences.getString(cacheHandler, "KEY_PUSH_DEVICE_INFO"))

        deviceInfo = AppPreferences.getString(cacheHandler, "KEY_PUSH_DEVICE_INFO")
            ?.let {
                GsonHolder.gson.fromJson(it, PushDeviceInfo::class.java)
            }
    }
}
