package app.cooldown2

import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import app.widget.WidgetStateDefinition

/**
 * Returns Int.MIN_VALUE when no theme is stored. Only the first snapshot of the data flow is read.
 */
class WidgetThemeLoader(private val context: Context) {
    // Reads the widget theme value from the preferences in the DataStore
    suspend fun load(): Int =
        WidgetStateDefinition
            .getDataStore(context, "")
            .data
            .map { preferences -> preferences[PreferencesKeys.idWidgetTheme] ?: Int.MIN_VALUE }
            .first()
}
