/*
 * Serves as the Glance state definition for messages widgets, sending all instances to one shared
 * preferences DataStore that holds messages and a date as strings.
 */
package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.Preferences
import androidx.glance.state.GlanceStateDefinition
import java.io.File

object MessagesWidgetStore : GlanceStateDefinition<Preferences> {
    val MESSAGES_KEY: Preferences.Key<String> = stringPreferencesKey("messages")
    val DATE_KEY: Preferences.Key<String> = stringPreferencesKey("date")

    /**
     * fileKey is unused, and this file name must stay equal to the name given to
     * messagesWidgetDataStore.
     */
    override fun getLocation(
        context: Context,
        fileKey: String
    ): File = context.preferencesDataStoreFile("messages_widget_prefs")

    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<Preferences> {
        return context.messagesWidgetDataStore
    }
}
