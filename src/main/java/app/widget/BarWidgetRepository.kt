/*
 * Defines the preference keys under which widget sections are stored as JSON strings, with default
 * JSON for each, and reads one bar section back. readBar takes a snapshot of the info widget
 * DataStore, picks the stored string or a default, and parses it with Gson into a Bar.
 */
package app.widget

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.state.GlanceStateDefinition
import com.google.gson.Gson
import com.lanvaria.tornv2301860.widgets.data.Bar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

abstract class BarWidgetRepository : GlanceStateDefinition<Preferences> {
    companion object {
        /**
         * Each key holds one JSON-encoded section as a string, so parsing happens only on read.
         */
        val STATUS_KEY: Preferences.Key<String> = stringPreferencesKey("status")
        val ENERGY_KEY: Preferences.Key<String> = stringPreferencesKey("energy")
        val NERVE_KEY: Preferences.Key<String> = stringPreferencesKey("nerve")
        val HAPPY_KEY: Preferences.Key<String> = stringPreferencesKey("happy")
        val LIFE_KEY: Preferences.Key<String> = stringPreferencesKey("life")
        val CHAIN_KEY: Preferences.Key<String> = stringPreferencesKey("chain")
        val NOTIFICATIONS_KEY: Preferences.Key<String> = stringPreferencesKey("notifications")
        val COOLDOWNS_KEY: Preferences.Key<String> = stringPreferencesKey("cooldowns")

        /**
         * Fallback for a missing bar entry, describing a full bar at 100 of 100.
         */
        val DEFAULT_BAR_JSON: String =
            "{\"current\":100,\"maximum\":100,\"increment\":5,\"interval\":600,\"ticktime\":77,\"fulltime\":0}"
        val DEFAULT_CHAIN_JSON: String =
            "{\"current\":0,\"maximum\":0,\"timeout\":0,\"modifier\":1,\"cooldown\":0}"
        val DEFAULT_NOTIFICATIONS_JSON: String =
            "{\"messages\":0,\"events\":0,\"awards\":0,\"competition\":0}"
        val DEFAULT_COOLDOWNS_JSON: String =
            "{\"drug\":0,\"medical\":0,\"booster\":0}"
        val DEFAULT_STATUS_JSON: String =
            "{\"description\":\"Okay\",\"details\":\"\",\"state\":\"Okay\",\"color\":\"green\",\"until\":0}"

        fun readBar(context: Context, fileKey: Preferences.Key<String>): Bar {
            // runBlocking holds the calling thread until first() returns the current Preferences
            // snapshot; only that one snapshot is read.
            val barJson: String = runBlocking {
                context.infoWidgetDataStore.data.first()
            }[fileKey] ?: when (fileKey) {
                // A missing key selects a default: CHAIN_KEY gets the chain JSON, and every other
                // key gets the bar JSON.
                CHAIN_KEY -> DEFAULT_CHAIN_JSON
                else -> DEFAULT_BAR_JSON
            }

            return Gson().fromJson(barJson, Bar::class.java)
        }
    }
}
