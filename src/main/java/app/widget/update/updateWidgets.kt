/*
 * Writes one fetched data snapshot into five widget preference stores, building each edit from
 * that data and also passing the api key to the events and messages edits. Each edit suspends
 * until it is written, so the stores update in order and a failing edit stops the later ones.
 */
package app.widget.update

import androidx.datastore.preferences.core.edit
import app.widget.CooldownsWidgetStore
import app.widget.EventsWidgetStore
import app.widget.infoWidgetDataStore
import app.widget.MessagesWidgetStore
import app.widget.StatusesWidgetStore
import com.lanvaria.tornv2301860.widgets.data.TornApiData
import com.lanvaria.tornv2301860.widgets.updater.WidgetUpdateJobService

internal suspend fun updateWidgets(
    service: WidgetUpdateJobService,
    data: TornApiData,
    apiKey: String
) {
    val context = service.applicationContext

    CooldownsWidgetStore.getDataStore(context, "").edit(CooldownsStoreEdit(data))
    StatusesWidgetStore.getDataStore(context, "").edit(StatusesStoreEdit(data))

    // The info store comes from a context extension property rather than a getDataStore call.
    context.infoWidgetDataStore.edit(InfoStoreEdit(data))

    EventsWidgetStore.getDataStore(context, "").edit(EventsStoreEdit(data, apiKey))
    MessagesWidgetStore.getDataStore(context, "").edit(MessagesStoreEdit(data, apiKey))
}
