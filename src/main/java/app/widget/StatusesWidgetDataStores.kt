/*
 * Declares through the preferencesDataStore delegate one statuses DataStore per process, whose
 * file name StatusesWidgetStore.getLocation repeats.
 */
package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.statusesWidgetDataStore: DataStore<Preferences> by preferencesDataStore(name = "statuses_widget_prefs")
