package app.widget.update

import androidx.datastore.preferences.core.MutablePreferences
import app.widget.BarWidgetRepository
import app.widget.CooldownsWidgetStore
import app.widget.EventsWidgetStore
import app.widget.MessagesWidgetStore
import app.widget.StatusesWidgetStore
import com.lanvaria.tornv2301860.widgets.data.TornApiData
import kotlinx.serialization.json.Json

/*
 * The edit blocks updateWidgets hands to each widget store's DataStore: each writes the part of
 * the fetched user API data its widgets read. A section the answer lacks leaves the stored value.
 */

private val storeJson = Json { encodeDefaults = true }

/**
 * Cooldowns widgets: drug, medical and booster seconds.
 */
class CooldownsStoreEdit(private val data: TornApiData) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        val cooldowns = data.cooldowns ?: return
        prefs[CooldownsWidgetStore.DRUG_COOLDOWN] = cooldowns.drug
        prefs[CooldownsWidgetStore.MEDICAL_COOLDOWN] = cooldowns.medical
        prefs[CooldownsWidgetStore.BOOSTER_COOLDOWN] = cooldowns.booster
    }
}

/**
 * Statuses widget: the "icons" map as JSON.
 */
class StatusesStoreEdit(private val data: TornApiData) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        val icons = data.icons ?: return
        prefs[StatusesWidgetStore.STATUSES_KEY] = storeJson.encodeToString(icons)
    }
}

/**
 * Info widget: status, the five bars, notifications and cooldowns, each as JSON.
 */
class InfoStoreEdit(private val data: TornApiData) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        data.status?.let { prefs[BarWidgetRepository.STATUS_KEY] = storeJson.encodeToString(it) }
        data.energy?.let { prefs[BarWidgetRepository.ENERGY_KEY] = storeJson.encodeToString(it) }
        data.nerve?.let { prefs[BarWidgetRepository.NERVE_KEY] = storeJson.encodeToString(it) }
        data.happy?.let { prefs[BarWidgetRepository.HAPPY_KEY] = storeJson.encodeToString(it) }
        data.life?.let { prefs[BarWidgetRepository.LIFE_KEY] = storeJson.encodeToString(it) }
        data.chain?.let { prefs[BarWidgetRepository.CHAIN_KEY] = storeJson.encodeToString(it) }
        data.notifications?.let { prefs[BarWidgetRepository.NOTIFICATIONS_KEY] = storeJson.encodeToString(it) }
        data.cooldowns?.let { prefs[BarWidgetRepository.COOLDOWNS_KEY] = storeJson.encodeToString(it) }
    }
}

/**
 * Events widget: the "events" object and the unread events count.
 */
class EventsStoreEdit(private val data: TornApiData, private val apiKey: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        val events = data.events ?: return
        prefs[EventsWidgetStore.EVENTS] = events.toString()
        prefs[EventsWidgetStore.DATE] = System.currentTimeMillis().toString()
        data.notifications?.let { prefs[EventsWidgetStore.NOTIFICATION] = it.events.toString() }
    }
}

/**
 * Messages widget: the "messages" object.
 */
class MessagesStoreEdit(private val data: TornApiData, private val apiKey: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        val messages = data.messages ?: return
        prefs[MessagesWidgetStore.MESSAGES_KEY] = messages.toString()
        prefs[MessagesWidgetStore.DATE_KEY] = System.currentTimeMillis().toString()
    }
}
