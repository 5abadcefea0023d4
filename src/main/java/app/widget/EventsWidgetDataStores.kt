package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Name must stay equal to the one in EventsWidgetStore.getLocation.
 */
val Context.eventsWidgetDataStore: DataStore<Preferences> by preferencesDataStore(name = "events_widget_prefs")
