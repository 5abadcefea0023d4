/*
 * Moves the widget store writes of updateWidgets onto the IO dispatcher, so callers on any
 * dispatcher can await them without blocking their thread.
 */
package app.widget.update

import com.lanvaria.tornv2301860.widgets.data.TornApiData
import com.lanvaria.tornv2301860.widgets.updater.WidgetUpdateJobService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateWidgetData(
    service: WidgetUpdateJobService,
    data: TornApiData,
    apiKey: String
) {
    // Run the widget store updates on the IO dispatcher.
    withContext(Dispatchers.IO) {
        updateWidgets(service, data, apiKey)
    }
}
