package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import app.cloud.CommonHelpers
import app.prefs.PrefKey
import app.prefs.PrefsData
import app.state.WidgetStore
import java.io.File

object CooldownsWidgetStore : WidgetStore {
    val DRUG_COOLDOWN: PrefKey<String> = PrefKey("drug_cooldown")
    val MEDICAL_COOLDOWN: PrefKey<String> = PrefKey("medical_cooldown")
    val BOOSTER_COOLDOWN: PrefKey<String> = PrefKey("booster_cooldown")

    /**
     * fileKey is ignored, so every call gives the same file; keep its name equal to
     * cooldownsDataStore's.
     */
    override fun createFile(
        context: Context,
        fileKey: String
    ): File = CommonHelpers.preferencesDataStoreFile(context, "cooldowns_widget_prefs")

    override fun getDataStore(context: Context, fileKey: String): DataStore<PrefsData> {
        return context.cooldownsDataStore
    }
}
