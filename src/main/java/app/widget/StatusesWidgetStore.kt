package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.Preferences.Key as PrefKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.Preferences as PrefsData
import androidx.glance.state.GlanceStateDefinition
import java.io.File

object StatusesWidgetStore : GlanceStateDefinition<PrefsData> {
    val STATUSES_KEY: PrefKey<String> = stringPreferencesKey("statuses")

    /**
     * fileKey is ignored, so every call yields one file, whose name must match
     * statusesWidgetDataStore.
     */
    override fun getLocation(
        context: Context,
        fileKey: String
    ): File = context.preferencesDataStoreFile("statuses_widget_prefs")

    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<PrefsData> {
        return context.statusesWidgetDataStore
    }

}
