/*
 * Stateless helpers for app widgets: resolving layout, list and cooldown drawable ids by name,
 * showing error text, building pending intents, reading night mode, formatting durations and
 * toggling views by status. Name-built ids come from getIdentifier, which returns 0 when no
 * resource matches.
 */
package app.widget3

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.widgets.consts.Cooldowns as CooldownType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object WidgetHelper {
    fun getLayoutId(context: Context, widgetType: String): Int {
        // Looks up a layout named widget_ plus the type; for example, type clock gives
        // widget_clock.
        return context.resources.getIdentifier("widget_$widgetType", "layout", context.packageName)
    }

    fun getListViewId(context: Context, widgetName: String): Int {
        return context.resources
            .getIdentifier("${widgetName}_list_view", "id", context.packageName)
    }

    /**
     * Maps remaining cooldown seconds to a level from 0 to 5 and returns the drawable named for
     * the cooldown type and level, or 0 if none exists.
     */
    fun getCooldownDrawable(context: Context, channelType: CooldownType, seconds: Int): Int {
        // Convert seconds to minutes
        val minutes = seconds / 60

        // Determine the cooldown count based on the minutes
        val cooldownCount = when (channelType) {
            // Seconds are cut to whole minutes, so 59 s gives 0. Shared bounds go to the lower
            // range because when takes the first match: 10 minutes gives 1, and 60 gives 2.
            CooldownType.DRUG -> when (minutes) {
                0 -> 0
                in 1..10 -> 1
                in 10..60 -> 2
                in 60..120 -> 3
                in 120..300 -> 4
                else -> if (minutes > 300) 5 else 0
            }

            // Same scheme in 6-hour steps; for example, 400 minutes gives 2.
            CooldownType.BOOSTER -> when (minutes) {
                0 -> 0
                in 1..360 -> 1  // up to 6 hours
                in 360..720 -> 2  // 6 to 12 hours
                in 720..1080 -> 3  // 12 to 18 hours
                in 1080..1440 -> 4  // 18 to 24 hours
                else -> if (minutes > 1440) 5 else 0
            }

            // Steps of 90 minutes; negative seconds fall through to else and give 0.
            CooldownType.MEDICAL -> when {
                minutes == 0 -> 0  // No cooldown
                minutes in 1..90 -> 1  // up to 1 hour 30 mins
                minutes in 90..180 -> 2  // 1 hour 30 mins to 3 hours
                minutes in 180..270 -> 3  // 3 hours to 4 hour 30 mins
                minutes in 270..360 -> 4  // 4 hour 30 mins to 6 hours
                else -> if (minutes > 360) 5 else 0  // More than 6 hours
            }

        }

        // Construct the drawable resource name dynamically
        val drawableName = "widget_cooldown_${channelType.toString().lowercase()}_$cooldownCount"

        // Get the resource ID using getIdentifier
        val drawableResId =
            context.resources.getIdentifier(drawableName, "drawable", context.packageName)

        // Return the resource ID, or 0 if not found
        return drawableResId.takeIf { it != 0 } ?: 0
    }

    /**
     * Writes a fixed login message into the error text view, makes it visible and pushes the views
     * to the widget at once.
     */
    fun showLoginPrompt(views: RemoteViews, appWidgetManager: AppWidgetManager, widgetId: Int) {
        val msg = "Please login into the app to get information"
        views.setTextViewText(R.id.errorText, msg)
        views.setViewVisibility(R.id.errorText, View.VISIBLE)

        // Update the widget with the login prompt
        appWidgetManager.updateAppWidget(widgetId, views)
    }

    fun showNetworkError(views: RemoteViews, appWidgetManager: AppWidgetManager, widgetId: Int) {
        val msg = "Please check internet connection"
        views.setTextViewText(R.id.errorText, msg)
        views.setViewVisibility(R.id.errorText, View.VISIBLE)

        // Update the widget with the network error
        appWidgetManager.updateAppWidget(widgetId, views)
    }

    // Helper function to create a PendingIntent with the correct flags
    fun createBroadcastIntent(
        context: Context,
        receiverClass: Class<*>,
        action: String
    ): PendingIntent {
        val intent = Intent(context, receiverClass).apply {
            this.action = action
        }

        // On API 31 and later the intent is mutable; earlier versions use update-current, which
        // replaces the extras of a matching existing intent.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        // Request code is 0 for every call, so calls with the same receiver and action resolve to
        // the same PendingIntent.
        return PendingIntent.getBroadcast(context, 0, intent, flags)
    }

    fun getFlag(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_MUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
    }

    /**
     * Masks uiMode to its night bits, so only an explicit night setting counts as dark.
     */
    fun isDarkMode(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES

    /**
     * Returns an Intent with no target or action, carrying only the url under the given key.
     */
    fun createUrlIntent(key: String, url: String): Intent {
        val bundle = Bundle()
        bundle.putString(key, url)
        val intent = Intent()
        intent.putExtras(bundle)
        return intent
    }

    /**
     * Seconds as "1h 2m", "5m" or "<1m".
     */
    fun formatTimestampToMinutes(colldown: Int): String {
        // For example, 3725 s gives 1h 2m, 3600 gives 1h 0m, and 59 gives <1m.
        val hours = colldown / 3600
        val minutes = (colldown % 3600) / 60
        return when {
            hours > 0 -> "${hours}h ${minutes}m"
            minutes == 0 -> "<1m"
            else -> "${minutes}m"
        }
    }

    /**
     * The local clock time (HH:mm) the given seconds from now.
     */
    fun getEventTimeInLocal(seconds: Int): String {
        // Adds the seconds to the current local time; results past midnight show only the clock,
        // with no date.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.SECOND, seconds)
        return SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.time)
    }

    /**
     * Whole days, rounded down: 172799 s gives 1.
     */
    fun getDaysLeft(seconds: Int): Int = seconds / 86400

    fun updateVisibility(views: RemoteViews, status: Int) {
        // Error states hide both navigation and list; AUTHENTICATE hides only navigation; any
        // other status shows both.
        when(status) {
            Status.ERROR, Status.NETWORK_ERROR -> {
                views.setViewVisibility(R.id.navLayout, View.GONE)
                views.setViewVisibility(R.id.boxListView, View.GONE)

            }
            Status.AUTHENTICATE -> {
                views.setViewVisibility(R.id.navLayout, View.GONE)
                views.setViewVisibility(R.id.boxListView, View.VISIBLE)
            }
            else -> {
                views.setViewVisibility(R.id.navLayout, View.VISIBLE)
                views.setViewVisibility(R.id.boxListView, View.VISIBLE)
            }
        }
    }
}
