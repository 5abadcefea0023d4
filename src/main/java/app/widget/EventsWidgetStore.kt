package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.Preferences.Key as PrefKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.Preferences as PrefsData
import androidx.glance.state.GlanceStateDefinition
import java.io.File

object EventsWidgetStore : GlanceStateDefinition<PrefsData> {
    val EVENTS: PrefKey<String> = stringPreferencesKey("events")
    /**
     * "date" is also a key in MessagesWidgetStore, which uses a separate file.
     */
    val DATE: PrefKey<String> = stringPreferencesKey("date")
    val NOTIFICATION: PrefKey<String> = stringPreferencesKey("notification")

    /**
     * fileKey is ignored; the fixed name must stay equal to eventsWidgetDataStore's.
     */
    override fun getLocation(
        context: Context,
        fileKey: String
    ): File = context.preferencesDataStoreFile("events_widget_prefs")

    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<PrefsData> {
        return context.eventsWidgetDataStore
    }
}
