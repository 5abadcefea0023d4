/*
 * Declares the single preferences DataStore from which BarWidgetRepository.readBar reads widget
 * sections.
 */
package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.infoWidgetDataStore: DataStore<Preferences> by preferencesDataStore(name = "info_widget_prefs")
