/*
 * Serves as the Glance state definition for cooldown widgets, pointing every widget at one shared
 * preferences DataStore that holds three integer cooldown values.
 */
package app.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.Preferences
import androidx.glance.state.GlanceStateDefinition
import java.io.File

object CooldownsWidgetStore : GlanceStateDefinition<Preferences> {
    val DRUG_COOLDOWN: Preferences.Key<Int> = intPreferencesKey("drug_cooldown")
    val MEDICAL_COOLDOWN: Preferences.Key<Int> = intPreferencesKey("medical_cooldown")
    val BOOSTER_COOLDOWN: Preferences.Key<Int> = intPreferencesKey("booster_cooldown")

    /**
     * fileKey is ignored; the name must match the one given to preferencesDataStore for
     * cooldownsDataStore so that both refer to the same file.
     */
    override fun getLocation(
        context: Context,
        fileKey: String
    ): File = context.preferencesDataStoreFile("cooldowns_widget_prefs")

    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<Preferences> {
        return context.cooldownsDataStore
    }
}
