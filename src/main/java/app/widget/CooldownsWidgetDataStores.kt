package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Name must stay equal to the one in CooldownsWidgetStore.getLocation.
 */
val Context.cooldownsDataStore: DataStore<Preferences> by preferencesDataStore(name = "cooldowns_widget_prefs")
