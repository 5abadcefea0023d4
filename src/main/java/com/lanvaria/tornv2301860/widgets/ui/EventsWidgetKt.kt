/*
 * Refreshes one events home-screen widget. It builds RemoteViews from a layout looked up by name,
 * shows a login prompt and stops if the user is not logged in, and otherwise passes 50 to
 * WidgetService.getEventsList. On a successful response, the events object, the unread events
 * count and the date go in an intent to EventsWidgetService, which backs the list view. The same
 * list is also broadcast under the widget's dataset-update action. Clicks on the open-app button
 * and on list rows go to EventsWidgetBroadcastReceiver. On failure, only the response code is sent
 * to Sentry.
 */
@file:JvmName("EventsWidgetKt")

package com.lanvaria.tornv2301860.widgets.ui

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import app.widget3.WidgetHelper
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.interfaces.ApiCallbackInterface
import com.lanvaria.tornv2301860.utils.NetworkUtil
import com.lanvaria.tornv2301860.widgets.receivers.EventsWidgetBroadcastReceiver
import com.lanvaria.tornv2301860.widgets.services.EventsWidgetService
import com.lanvaria.tornv2301860.widgets.services.WidgetService
import com.lanvaria.tornv2301860.widgets.utils.WidgetAction
import io.sentry.Sentry
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

fun updateEventsAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    // The layout is resolved at runtime from the "events" key rather than from a fixed layout
    // reference.
    val views = RemoteViews(context.packageName, WidgetHelper.getLayoutId(context, "events"))
    if (!NetworkUtil.isConnected(context)) {
        WidgetHelper.showNetworkError(views, appWidgetManager, appWidgetId)
    }
    val userRepository = UserRepository(context)
    // When the user is not logged in, no request is made, and only the prompt is pushed to this
    // widget.
    if (!userRepository.isLoggedIn) {
        WidgetHelper.showLoginPrompt(views, appWidgetManager, appWidgetId)
        return
    }
    // The callback runs later, and every view change below is made inside it, so the widget is
    // updated only after a response arrives.
    WidgetService(context).getEventsList(50, object : ApiCallbackInterface {
        override fun onSuccess(jsonObject: JSONObject, date: String, responseCode: Int) {
            // An "error" object in the response means the request was rejected;
            // when it is absent the lookup throws and the list is shown instead.
            try {
                jsonObject.getJSONObject("error")
                WidgetHelper.showLoginPrompt(views, appWidgetManager, appWidgetId)
            } catch (e: JSONException) {
                Log.d("updateEventsAppWidget", "JSON Exception: ${e.message}")
                views.setViewVisibility(R.id.errorText, View.GONE)
                val eventsJSONObject = jsonObject.getJSONObject("events".lowercase(Locale.getDefault()))
                // The unread count comes from the "events" key of the response's notifications
                // object, not from the events list.
                val unreadCount = jsonObject.getJSONObject("notifications".lowercase(Locale.getDefault())).getInt("events")
                val intent = Intent(context, EventsWidgetService::class.java).apply {
                    putExtra("items_list", eventsJSONObject.toString())
                    putExtra("unread_count", unreadCount)
                    putExtra("current_date", date)
                    putExtra("widget_id", appWidgetId)
                    // Intents that differ only in extras compare as equal, so the intent's own URI
                    // form is written into its data. This keeps each widget's adapter intent
                    // distinct: ids 5 and 7 give different data.
                    data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                }
                views.setRemoteAdapter(R.id.events_list_view, intent)
                views.setOnClickPendingIntent(
                    R.id.widget_base_open_app,
                    WidgetHelper.createBroadcastIntent(
                        context,
                        EventsWidgetBroadcastReceiver::class.java,
                        WidgetAction("events").openAppClickAction
                    )
                )
                val openItemIntent = Intent(context, EventsWidgetBroadcastReceiver::class.java).apply {
                    action = WidgetAction("events").openItemClickAction
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
                // List rows cannot hold their own pending intents, so one template is set on the
                // list view. The widget id is the request code, so each widget keeps its own.
                val openItemPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, openItemIntent, WidgetHelper.getFlag())
                views.setPendingIntentTemplate(
                    WidgetHelper.getListViewId(context, "events"),
                    openItemPendingIntent
                )
                // This broadcast carries the same list, date and widget id as the adapter intent,
                // but no unread count.
                val updateIntent = Intent(WidgetAction("events").updateRemoteViewFactoryDataset).apply {
                    putExtra("items_list", eventsJSONObject.toString())
                    putExtra("current_date", date)
                    putExtra("widget_id", appWidgetId)
                    data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                }
                context.sendBroadcast(updateIntent)
                views.setTextViewText(R.id.widget_base_title, "events")
                // This asks the list adapter to reload. updateAppWidget then pushes the title,
                // adapter and click intents set above.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.events_list_view)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }

        override fun onFailure(responseCode: Int) {
            // The widget's views are left as they were.
            Sentry.captureMessage("EventsWidget onFailure responseCode: $responseCode")
        }
    })
}
