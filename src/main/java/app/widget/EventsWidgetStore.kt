package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import app.cloud.CommonHelpers
import app.diagnostics.PreferenceKeys
import app.prefs.PrefKey
import app.prefs.PrefsData
import app.state.WidgetStore
import java.io.File

object EventsWidgetStore : WidgetStore {
    val EVENTS: PrefKey<String> = PreferenceKeys.create("events")
    /**
     * "date" is also a key in MessagesWidgetStore, which uses a separate file.
     */
    val DATE: PrefKey<String> = PreferenceKeys.create("date")
    val NOTIFICATION: PrefKey<String> = PrefKey("notification")

    /**
     * fileKey is ignored; the fixed name must stay equal to eventsWidgetDataStore's.
     */
    override fun createFile(
        context: Context,
        fileKey: String
    ): File = CommonHelpers.preferencesDataStoreFile(context, "events_widget_prefs")

    override fun getDataStore(context: Context, fileKey: String): DataStore<PrefsData> {
        return context.eventsWidgetDataStore
    }
}
