package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Keep the name equal to MessagesWidgetStore.getLocation's file name.
 */
val Context.messagesWidgetDataStore: DataStore<Preferences> by preferencesDataStore(name = "messages_widget_prefs")
