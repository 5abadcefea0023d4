/*
 * Keeps a set of event names and a list of per-event parameter rules, both read from app settings,
 * and uses the set to drop matching events from a caller's list. loadDeprecatedEvents fetches
 * settings, parses the restrictive-data JSON and refills both collections. filterEvents then
 * removes every event whose name is in deprecatedEvents, but only while enabled is true. Both
 * methods return early when ReflectionGuard flags this object, and hand other throwables to
 * ReflectionGuard.handleThrowable.
 */
package app.analytics

import app.core.ExecutorHolder
import app.guard.ReflectionGuard
import app.settings.ParamParser
import app.settings.SettingsFetcher
import app.util2.AppEvent
import org.json.JSONObject

internal object EventDeprecationManager {

    @JvmField
    var enabled = false
    @JvmField
    val deprecatedParams = ArrayList<DeprecatedEvent>()
    @JvmField
    val deprecatedEvents = HashSet<String>()

    @JvmStatic
    fun filterEvents(events: ArrayList<AppEvent>) {
        if (ReflectionGuard.isCrashing(EventDeprecationManager::class.java)) {
            return
        }
        try {
            if (enabled) {
                // The explicit iterator removes entries from the caller's list in place without a
                // ConcurrentModificationException.
                val iterator = events.iterator()
                while (iterator.hasNext()) {
                    val event = iterator.next()
                    if (deprecatedEvents.contains(event.name)) {
                        iterator.remove()
                    }
                }
            }
        } catch (e: Throwable) {
            ReflectionGuard.handleThrowable(e, EventDeprecationManager::class.java)
        }
    }

    @Synchronized
    fun loadDeprecatedEvents() {
        if (ReflectionGuard.isCrashing(this)) {
            return
        }
        try {
            val appSettings = SettingsFetcher.fetchSettings(
                ExecutorHolder.instance(),
                false
            ) ?: return

            val restrictiveDataSetting = appSettings.restrictiveDataSetting
            // A null or empty setting also leaves both collections untouched, because the clear
            // calls below only run after this check.
            if (restrictiveDataSetting != null && restrictiveDataSetting.isNotEmpty()) {
                val restrictiveParamJson = JSONObject(restrictiveDataSetting)
                // Both deprecatedParams and deprecatedEvents are rebuilt on each load.
                deprecatedParams.clear()
                deprecatedEvents.clear()
                val keys = restrictiveParamJson.keys()
                while (keys.hasNext()) {
                    val eventName = keys.next()
                    // If a key's value is not a JSON object, getJSONObject throws and the
                    // Exception branch swallows it, so keys after it are not read.
                    val restrictedParamJson = restrictiveParamJson.getJSONObject(eventName) ?: continue
                    // Given {"a": {"is_deprecated_event": true}, "b": {"deprecated_param":
                    // [...]}}, "a" goes into deprecatedEvents and "b" becomes a DeprecatedEvent
                    // with the parsed list; an entry with neither key gets an empty list.
                    if (restrictedParamJson.optBoolean("is_deprecated_event")) {
                        deprecatedEvents.add(eventName)
                    } else {
                        val deprecatedParamJson = restrictedParamJson.optJSONArray("deprecated_param")
                        val deprecatedParams =
                            if (null != deprecatedParamJson) ParamParser.parse(deprecatedParamJson) else ArrayList()
                        this.deprecatedParams.add(DeprecatedEvent(eventName, deprecatedParams))
                    }
                }
            }
        } catch (_: Exception) {
        } catch (e: Throwable) {
            ReflectionGuard.handleThrowable(e, this)
        }
    }
}
