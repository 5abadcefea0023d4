package app.cooldown2

import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import app.widget.WidgetStateDefinition

class DrugLocalTimeLoader(private val context: Context) {
    /**
     * Reads one snapshot only and returns 1 when drugLocalTime was never stored.
     */
    suspend fun load(): Int =
        WidgetStateDefinition
            .getDataStore(context, "")
            .data
            .map { preferences -> preferences[PreferencesKeys.drugLocalTime] ?: 1 }
            .first()
}
