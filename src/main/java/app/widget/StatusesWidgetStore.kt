/*
 * Serves as the Glance state definition for statuses widgets, with every instance sharing one
 * preferences DataStore that stores the statuses under a single string key.
 */
package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.Preferences
import androidx.glance.state.GlanceStateDefinition
import java.io.File

object StatusesWidgetStore : GlanceStateDefinition<Preferences> {
    val STATUSES_KEY: Preferences.Key<String> = stringPreferencesKey("statuses")

    /**
     * Ignores fileKey; this file name has to match the one used by statusesWidgetDataStore.
     */
    override fun getLocation(
        context: Context,
        fileKey: String
    ): File = context.preferencesDataStoreFile("statuses_widget_prefs")

    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<Preferences> {
        return context.statusesWidgetDataStore
    }

}
