/*
 * Opens the statuses widget data store for this context and returns what FlowUtils.collect yields
 * for its data flow wrapped in DataMapper.
 */
package app.widget2

import android.content.Context
import app.flow.FlowUtils
import app.widget.StatusesWidgetStore

class LoadDataCoroutine(
    private val context: Context,
) {

    suspend operator fun invoke(): Any? {
        val preferences = StatusesWidgetStore.getDataStore(context = context ,
            name = "")
        return FlowUtils.collect(flow = DataMapper(preferences.data, 0))
    }
}
