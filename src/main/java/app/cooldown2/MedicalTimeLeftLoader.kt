package app.cooldown2

import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import app.widget.WidgetStateDefinition

class MedicalTimeLeftLoader(private val context: Context) {
    /**
     * Reads one snapshot only and returns 1 when medicalTimeLeft was never stored.
     */
    suspend fun load(): Int =
        WidgetStateDefinition
            .getDataStore(context, "")
            .data
            .map { preferences -> preferences[PreferencesKeys.medicalTimeLeft] ?: 1 }
            .first()
}
