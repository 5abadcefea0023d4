package app.cooldown2

import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import app.widget.WidgetStateDefinition

/**
 * Returns Int.MIN_VALUE when no drug cooldown is stored. Only the first snapshot of the data flow is read.
 */
class DrugTimeLeftLoader(private val context: Context) {
    // Reads the drug cooldown value from the preferences in the DataStore
    suspend fun load(): Int =
        WidgetStateDefinition
            .getDataStore(context, "")
            .data
            .map { preferences -> preferences[PreferencesKeys.drugTimeLeft] ?: Int.MIN_VALUE }
            .first()
}
