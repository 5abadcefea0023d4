package app.widget2

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import app.widget3.WidgetHelper
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.interfaces.ApiCallbackInterface
import com.lanvaria.tornv2301860.widgets.receivers.LogWidgetBroadcastReceiver
import com.lanvaria.tornv2301860.widgets.receivers.MessagesWidgetBroadcastReceiver
import com.lanvaria.tornv2301860.widgets.services.LogWidgetService
import com.lanvaria.tornv2301860.widgets.services.MessagesWidgetService
import com.lanvaria.tornv2301860.widgets.utils.WidgetAction
import org.json.JSONObject

/**
 * Answer of the log (type 1) or messages (type 2) widget's user API request: hands the list
 * to the widget's RemoteViewsService and pushes the views; an "error" answer shows the login
 * prompt, a failed request keeps what the widget shows.
 */
class WidgetDataCallback(
    private val remoteViews: RemoteViews,
    private val appWidgetManager: AppWidgetManager,
    private val appWidgetId: Int,
    private val context: Context,
    private val type: Int
) : ApiCallbackInterface {

    override fun onSuccess(jsonObject: JSONObject, date: String, responseCode: Int) {
        if (jsonObject.has("error")) {
            WidgetHelper.showLoginPrompt(remoteViews, appWidgetManager, appWidgetId)
            return
        }
        val name = if (type == 1) "log" else "messages"
        val service = if (type == 1) LogWidgetService::class.java else MessagesWidgetService::class.java
        val receiver = if (type == 1) LogWidgetBroadcastReceiver::class.java else MessagesWidgetBroadcastReceiver::class.java
        remoteViews.setViewVisibility(R.id.errorText, View.GONE)

        // An empty list comes back as [] instead of {}.
        val items = jsonObject.optJSONObject(name) ?: JSONObject()
        val intent = Intent(context, service).apply {
            putExtra("items_list", items.toString())
            putExtra("current_date", date)
            putExtra("widget_id", appWidgetId)
            // Intents differing only in extras compare equal; the data URI keeps each widget's
            // adapter apart.
            data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
        }
        val listViewId = WidgetHelper.getListViewId(context, name)
        remoteViews.setRemoteAdapter(listViewId, intent)
        remoteViews.setOnClickPendingIntent(
            R.id.widget_base_open_app,
            WidgetHelper.createBroadcastIntent(context, receiver, WidgetAction(name).openAppClickAction)
        )
        remoteViews.setPendingIntentTemplate(
            listViewId,
            WidgetHelper.createBroadcastIntent(context, receiver, WidgetAction(name).openItemClickAction)
        )
        remoteViews.setTextViewText(R.id.widget_base_title, name)
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, listViewId)
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
    }

    override fun onFailure(responseCode: Int) {
    }
}
