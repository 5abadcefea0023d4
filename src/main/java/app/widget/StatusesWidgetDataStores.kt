package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import app.prefs.PrefsData
import app.util2.preferencesDataStore

/**
 * Changing this name strands data saved under the old file.
 */
val Context.statusesWidgetDataStore: DataStore<PrefsData> by preferencesDataStore(name = "statuses_widget_prefs")
