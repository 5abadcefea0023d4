package app.cooldown2

import android.content.Context
import app.widget.CooldownsWidgetStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Reads the first stored value from the widget's data store.
 */
fun loadRowDrugLocalTime(context: Context): suspend CoroutineScope.() -> Int? = {
    CooldownsWidgetStore.getDataStore(context, "").data.map { prefs -> prefs[CooldownsWidgetStore.DRUG_COOLDOWN] }.first()
}
