package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.Preferences.Key as PrefKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.Preferences as PrefsData
import androidx.glance.state.GlanceStateDefinition
import java.io.File

object CooldownsWidgetStore : GlanceStateDefinition<PrefsData> {
    val DRUG_COOLDOWN: PrefKey<Int> = intPreferencesKey("drug_cooldown")
    val MEDICAL_COOLDOWN: PrefKey<Int> = intPreferencesKey("medical_cooldown")
    val BOOSTER_COOLDOWN: PrefKey<Int> = intPreferencesKey("booster_cooldown")

    /**
     * fileKey is ignored, so every call gives the same file; keep its name equal to
     * cooldownsDataStore's.
     */
    override fun getLocation(
        context: Context,
        fileKey: String
    ): File = context.preferencesDataStoreFile("cooldowns_widget_prefs")

    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<PrefsData> {
        return context.cooldownsDataStore
    }
}
