package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import app.cloud.CommonHelpers
import app.diagnostics.PreferenceKeys
import app.prefs.PrefKey
import app.prefs.PrefsData
import app.state.WidgetStore
import java.io.File

object StatusesWidgetStore : WidgetStore {
    val STATUSES_KEY: PrefKey<String> = PreferenceKeys.create("statuses")

    /**
     * fileKey is ignored, so every call yields one file, whose name must match
     * statusesWidgetDataStore.
     */
    override fun createFile(
        context: Context,
        fileKey: String
    ): File = CommonHelpers.preferencesDataStoreFile(context, "statuses_widget_prefs")

    override fun getDataStore(context: Context, fileKey: String): DataStore<PrefsData> {
        return context.statusesWidgetDataStore
    }

}
