package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences as PrefsData
import androidx.datastore.preferences.preferencesDataStore

/**
 * Renaming this file strands data already stored under the old name.
 */
val Context.infoWidgetDataStore: DataStore<PrefsData> by preferencesDataStore(name = "info_widget_prefs")
