/*
 * Refreshes the messages widget. It inflates the "messages" layout and shows a network error when
 * no validated internet connection is available. It then either shows a login prompt or requests
 * the messages selection with a limit of 25, and WidgetDataCallback receives the response together
 * with the RemoteViews and widget id.
 */
package app.widget2

import android.appwidget.AppWidgetManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.RemoteViews
import app.widget3.WidgetHelper
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import net.jalvovia.client.HttpSender

class MessagesAppWidgetUpdater : AppWidgetUpdater {
    override fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val packageName = context.getPackageName()
        val layoutId = WidgetHelper.getLayoutId(context, "messages")
        val remoteViews = RemoteViews(packageName, layoutId)
        val connectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork = connectivityManager?.getActiveNetwork()
        val networkCapabilities = activeNetwork?.let { connectivityManager?.getNetworkCapabilities(
            it
        ) }
        // A connected network that has not passed validation counts as offline.
        val hasNetwork = connectivityManager != null && activeNetwork != null && networkCapabilities != null && networkCapabilities.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (!hasNetwork) {
            // No return follows this call, so the login check and the request still run when
            // offline.
            WidgetHelper.showNetworkError(remoteViews, appWidgetManager, appWidgetId)
        }
        if (!UserRepository(context).isLoggedInWith2fa) {
            WidgetHelper.showLoginPrompt(remoteViews, appWidgetManager, appWidgetId)
        } else {
            val httpSender = HttpSender(context)
            // Type 2 tells the shared callback that this response is for messages; the log updater
            // passes 1.
            val callback = WidgetDataCallback(remoteViews = remoteViews, appWidgetManager, appWidgetId, context = context, type = 2)
            val params = HashMap<String, Any>()
            params["selections"] = "messages"
            // The key comes from a fresh UserRepository, and every params value is a string,
            // including the limit.
            params["key"] = UserRepository(context).api
            params["limit"] = 25.toString()
            httpSender.fetch(params, callback)
        }
    }
    /**
     * Holds a single shared instance used by callers.
     */
    companion object {
        val updater = MessagesAppWidgetUpdater()
    }
}
