package app.widget.update

import app.callbacks.CommonUtils
import app.widget.CooldownsWidgetStore
import app.widget.EventsWidgetStore
import app.widget.InfoWidgetDataStores
import app.widget.MessagesWidgetStore
import app.widget.StatusesWidgetStore
import com.lanvaria.tornv2301860.widgets.data.TornApiData
import com.lanvaria.tornv2301860.widgets.updater.WidgetUpdateJobService

internal suspend fun updateWidgets(
    service: WidgetUpdateJobService,
    data: TornApiData,
    apiKey: String
) {
    // The application context outlives this job service.
    val context = service.applicationContext

    // Stores are updated one after another in this fixed order, each with its own data store.
    CommonUtils.runWithSession(
        CooldownsWidgetStore.getDataStore(context, ""),
        SameInitRunnable(data)
    )
    CommonUtils.runWithSession(
        StatusesWidgetStore.getDataStore(context, ""),
        InitRunnable(data)
    )

    CommonUtils.runWithSession(
        InfoWidgetDataStores.getDataStore(context),
        InfoInitRunnable(data)
    )

    // Only the events and messages updates also receive the API key.
    CommonUtils.runWithSession(
        EventsWidgetStore.getDataStore(context, ""),
        TabController(data, apiKey)
    )
    CommonUtils.runWithSession(
        MessagesWidgetStore.getDataStore(context, ""),
        BillingManager(data, apiKey)
    )
}
