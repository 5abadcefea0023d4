/*
 * Builds user API requests for the widgets and asks the system to redraw each kind of widget. Each
 * fetch method fills a parameter map with a comma-separated selections list, the stored API key
 * and, where it takes one, a limit. It then hands that map and the user API URL from ServerService
 * to RequestHandler, which reports back through the caller's ApiCallbackInterface. The update
 * methods broadcast ACTION_APPWIDGET_UPDATE to one provider class along with all of its current
 * widget IDs.
 */
package com.lanvaria.tornv2301860.widgets.services

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.interfaces.ApiCallbackInterface
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.utils.RequestHandler
import com.lanvaria.tornv2301860.widgets.ui.EventsWidget
import com.lanvaria.tornv2301860.widgets.ui.InfoWidget
import com.lanvaria.tornv2301860.widgets.ui.LogWidget
import com.lanvaria.tornv2301860.widgets.ui.MessagesWidget

import java.io.UnsupportedEncodingException

/**
 * requestHandler defaults to one built on the same context, so another handler can be passed in
 * its place.
 */
class WidgetService(private val context: Context, private val requestHandler: RequestHandler = RequestHandler(context)) {

    @Throws(UnsupportedEncodingException::class)
    fun getCooldowns(callback: ApiCallbackInterface) {

        val params = HashMap<String, String>()

        params["selections"] = "cooldowns"
        // The key is read from UserRepository on every call, so a changed key takes effect on the
        // next request.
        params["key"] = getUserApiKey()

        val serverService = ServerService(context)
        requestHandler.makeApiRequest(serverService.getUserApiUrl(), params, callback)
    }

    fun getEventsList(limit: Int = 20, callback: ApiCallbackInterface) {

        val params = HashMap<String, String>()

        params["selections"] = "events,notifications"
        params["key"] = getUserApiKey()
        // The limit is sent as a decimal string, so the default 20 becomes "20".
        params["limit"] = limit.toString()

        val serverService = ServerService(context)
        requestHandler.makeApiRequest(serverService.getUserApiUrl(), params, callback)
    }

    fun getMessagesList(limit: Int = 20, callback: ApiCallbackInterface) {

        val params = HashMap<String, String>()

        params["selections"] = "messages"
        params["key"] = getUserApiKey()
        params["limit"] = limit.toString()

        val serverService = ServerService(context)
        requestHandler.makeApiRequest(serverService.getUserApiUrl(), params, callback)
    }

    fun getLogList(limit: Int = 20, callback: ApiCallbackInterface) {

        val params = HashMap<String, String>()

        params["selections"] = "log"
        params["key"] = getUserApiKey()
        params["limit"] = limit.toString()

        val serverService = ServerService(context)
        requestHandler.makeApiRequest(serverService.getUserApiUrl(), params, callback)
    }

    @Throws(UnsupportedEncodingException::class)
    fun getInfoList(limit: Int = 20, callback: ApiCallbackInterface) {
        val params = HashMap<String, String>()

        // A single request gathers four selections at once, and the limit is sent here too.
        params["selections"] = "profile,bars,notifications,cooldowns"
        params["key"] = getUserApiKey()
        params["limit"] = limit.toString()

        val serverService = ServerService(context)
        requestHandler.makeApiRequest(serverService.getUserApiUrl(), params, callback)
    }

    private fun getUserApiKey(): String {
        return (UserRepository(context)).api
    }

    /**
     * The context parameter shadows the constructor's context, so the broadcast uses the context
     * passed here.
     */
    fun updateEventsWidget(context: Context) {
        updateWidget(context, EventsWidget::class.java)
    }

    fun updateMessagesWidget(context: Context) {
        updateWidget(context, MessagesWidget::class.java)
    }

    fun updateLogWidget(context: Context) {
        updateWidget(context, LogWidget::class.java)
    }

    fun updateInfoWidget(context: Context) {
        updateWidget(context, InfoWidget::class.java)
    }

    private fun updateWidget(context: Context, provider: Class<*>) {
        val widgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, provider)
        // The intent names the provider class explicitly, so only that receiver gets this update
        // broadcast.
        val intent = Intent(context, provider).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // IDs are read at call time; if no widget is placed the array is empty and the
            // broadcast still goes out.
            val appWidgetIds = widgetManager.getAppWidgetIds(componentName)
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        }
        context.sendBroadcast(intent)
    }
}
