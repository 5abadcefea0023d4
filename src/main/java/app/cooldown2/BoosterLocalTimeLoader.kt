package app.cooldown2

import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import app.widget.WidgetStateDefinition

class BoosterLocalTimeLoader(private val context: Context) {
    /**
     * Reads one snapshot only and returns Int.MIN_VALUE when boosterLocalTime was never stored.
     */
    suspend fun load(): Int =
        WidgetStateDefinition
            .getDataStore(context, "")
            .data
            .map { preferences -> preferences[PreferencesKeys.boosterLocalTime] ?: Int.MIN_VALUE }
            .first()
}
