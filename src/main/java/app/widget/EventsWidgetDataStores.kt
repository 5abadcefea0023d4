package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import app.prefs.PrefsData
import app.util2.preferencesDataStore

/**
 * Name must stay equal to the one in EventsWidgetStore.createFile.
 */
val Context.eventsWidgetDataStore: DataStore<PrefsData> by preferencesDataStore(name = "events_widget_prefs")
