package app.widget2

import android.appwidget.AppWidgetManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.RemoteViews
import app.widget3.WidgetHelper
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import net.jalvovia.client.TabFlow

/**
 * Builds the "events" widget like LogAppWidgetUpdater: network error and/or login prompt, or a
 * request for the latest events with the unread count.
 */
object EventsWidgetUpdater : AppWidgetUpdater {
    override fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val remoteViews = RemoteViews(context.packageName, WidgetHelper.getLayoutId(context, "events"))
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val capabilities = connectivityManager?.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
        val hasNetwork = capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (!hasNetwork) {
            WidgetHelper.showNetworkError(remoteViews, appWidgetManager, appWidgetId)
        }
        if (!UserRepository(context).isLoggedInWith2fa) {
            WidgetHelper.showLoginPrompt(remoteViews, appWidgetManager, appWidgetId)
        } else {
            // type = 3 tells WidgetDataCallback that the response is for the events widget.
            val callback = WidgetDataCallback(remoteViews, appWidgetManager, appWidgetId, context, 3)
            val params = HashMap<String, Any>()
            params["selections"] = "events,notifications"
            params["key"] = UserRepository(context).api
            params["limit"] = 50.toString()
            TabFlow(context).fetch(params, callback)
        }
    }
}
