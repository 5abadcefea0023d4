package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import app.prefs.PrefsData
import app.util2.preferencesDataStore

/**
 * Name must stay equal to the one in CooldownsWidgetStore.createFile.
 */
val Context.cooldownsDataStore: DataStore<PrefsData> by preferencesDataStore(name = "cooldowns_widget_prefs")
