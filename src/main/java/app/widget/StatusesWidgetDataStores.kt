package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences as PrefsData
import androidx.datastore.preferences.preferencesDataStore

/**
 * Changing this name strands data saved under the old file.
 */
val Context.statusesWidgetDataStore: DataStore<PrefsData> by preferencesDataStore(name = "statuses_widget_prefs")
