package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import app.prefs.PrefsData
import app.util2.preferencesDataStore

/**
 * Keep the name equal to MessagesWidgetStore.createFile's file name.
 */
val Context.messagesWidgetDataStore: DataStore<PrefsData> by preferencesDataStore(name = "messages_widget_prefs")
