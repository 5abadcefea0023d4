package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import app.cloud.CommonHelpers
import app.diagnostics.PreferenceKeys
import app.prefs.PrefKey
import app.prefs.PrefsData
import app.state.WidgetStore
import java.io.File

object MessagesWidgetStore : WidgetStore {
    val MESSAGES_KEY: PrefKey<String> = PreferenceKeys.create("messages")
    /**
     * "date" is also a key in EventsWidgetStore, which uses a separate file.
     */
    val DATE_KEY: PrefKey<String> = PreferenceKeys.create("date")

    /**
     * fileKey is ignored; keep this name in step with messagesWidgetDataStore.
     */
    override fun createFile(
        context: Context,
        fileKey: String
    ): File = CommonHelpers.preferencesDataStoreFile(context, "messages_widget_prefs")

    override fun getDataStore(context: Context, fileKey: String): DataStore<PrefsData> {
        return context.messagesWidgetDataStore
    }
}
