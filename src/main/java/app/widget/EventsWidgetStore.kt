/*
 * Serves as the Glance state definition for events widgets, mapping every instance to one
 * preferences DataStore with string entries for events, a date and a notification.
 */
package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.Preferences
import androidx.glance.state.GlanceStateDefinition
import java.io.File

object EventsWidgetStore : GlanceStateDefinition<Preferences> {
    val EVENTS: Preferences.Key<String> = stringPreferencesKey("events")
    val DATE: Preferences.Key<String> = stringPreferencesKey("date")
    val NOTIFICATION: Preferences.Key<String> = stringPreferencesKey("notification")

    override fun getLocation(
        context: Context,
        fileKey: String
    ): File = context.preferencesDataStoreFile("events_widget_prefs")

    /**
     * Returns the shared delegate-backed store instead of opening one per fileKey, since two
     * active DataStores on one file are not allowed.
     */
    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<Preferences> {
        return context.eventsWidgetDataStore
    }
}
