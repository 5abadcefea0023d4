/*
 * Collects helpers shared by the app's widgets: fill-in and refresh broadcast PendingIntents,
 * conversion of a widget size to a cell count and of a cell count to which row parts show,
 * run-time lookup of layouts, views and drawables by name, cooldown and event time formatting, and
 * a check for whether any of the app's widgets is placed. Every refresh intent is built through
 * getPendingIntent with getFlag, and each receiver gets its own action string. The two error
 * helpers write into widget_error_message and push the RemoteViews to AppWidgetManager at once,
 * while the other helpers only change values that the caller pushes later.
 */
package com.lanvaria.tornv2301860.widgets.utils

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.glance.appwidget.GlanceAppWidgetManager
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.widgets.consts.Cooldowns
import com.lanvaria.tornv2301860.widgets.receivers.EventsWidgetBroadcastReceiver
import com.lanvaria.tornv2301860.widgets.receivers.InfoWidgetBroadcastReceiver
import com.lanvaria.tornv2301860.widgets.receivers.LogWidgetBroadcastReceiver
import com.lanvaria.tornv2301860.widgets.receivers.MessagesWidgetBroadcastReceiver
import com.lanvaria.tornv2301860.widgets.ui.EventsWidget
import com.lanvaria.tornv2301860.widgets.ui.InfoWidget
import com.lanvaria.tornv2301860.widgets.ui.LogWidget
import com.lanvaria.tornv2301860.widgets.ui.MessagesWidget
import com.lanvaria.tornv2301860.widgets.ui.StatusesWidget
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.BoosterLtWidget
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.BoosterWidget
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.CooldownsLtWidget
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.CooldownsWidget
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.DrugLtWidget
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.DrugWidget
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.MedicalLtWidget
import com.lanvaria.tornv2301860.widgets.ui.cooldowns.MedicalWidget
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking

class WidgetUtils {
    companion object {

        /**
         * The intent has no action or target and carries only one string extra under key, so it
         * just brings the url into whatever intent it is merged with.
         */
        fun getFillInIntentForWidget(key: String, url: String): Intent {
            val extras = Bundle()
            extras.putString(key, url)
            val fillInIntent = Intent()
            fillInIntent.putExtras(extras)
            return fillInIntent
        }

        /**
         * Subtracts 30 and divides by 70, with Kotlin integer division truncating toward zero. 250
         * gives 3 and 239 gives 2, and anything under 100 gives 0 or less: 20 gives 0 and -50
         * gives -1.
         */
        fun getWidgetCellsForSize(size: Int): Int {
            return (size - 30) / 70
        }

        fun getWidgetEventsPendingIntent(context: Context): PendingIntent? {
            return getPendingIntent(
                context,
                WidgetAction("events").getRefreshAction(),
                EventsWidgetBroadcastReceiver::class.java
            )
        }

        fun getWidgetMessagesPendingIntent(context: Context): PendingIntent? {
            return getPendingIntent(
                context,
                WidgetAction("messages").getRefreshAction(),
                MessagesWidgetBroadcastReceiver::class.java
            )
        }

        fun getWidgetLogPendingIntent(context: Context): PendingIntent? {
            return getPendingIntent(
                context,
                WidgetAction("log").getRefreshAction(),
                LogWidgetBroadcastReceiver::class.java
            )
        }

        /**
         * The info widget asks for several sections in one refresh, passed as a single
         * comma-joined string.
         */
        fun getWidgetInfoPendingIntent(context: Context): PendingIntent? {
            return getPendingIntent(
                context,
                WidgetAction("profile,bars,notifications,cooldowns").getRefreshAction(),
                InfoWidgetBroadcastReceiver::class.java
            )
        }

        /**
         * Every caller uses request code 0. The PendingIntents still stay separate because Android
         * compares intents by action and target class, and these differ per receiver.
         */
        fun getPendingIntent(context: Context, action: String, cls: Class<*>): PendingIntent? {
            val lastIntent = Intent(context, cls)
            lastIntent.action = action
            return PendingIntent.getBroadcast(context, 0, lastIntent, getFlag())
        }

        /**
         * Cells 1 and 2 hide both the time and the icon, and 3 shows only the icon. Any other
         * count, including 0 or negative values from getWidgetCellsForSize, shows both.
         */
        fun updateWidgetViewByCells(view: RemoteViews, cells: Int) {
            when(cells)  {
                1, 2 -> {
                    view.setViewVisibility(R.id.widget_base_item_time, View.GONE)
                    view.setViewVisibility(R.id.widget_base_item_icon, View.GONE)
                }
                3 -> {
                    view.setViewVisibility(R.id.widget_base_item_time, View.GONE)
                    view.setViewVisibility(R.id.widget_base_item_icon, View.VISIBLE)
                }
                else -> {
                    view.setViewVisibility(R.id.widget_base_item_time, View.VISIBLE)
                    view.setViewVisibility(R.id.widget_base_item_icon, View.VISIBLE)
                }
            }
        }

        fun generateUrlByMessageId(context: Context, id: Int): String {
            // The path is appended straight after serverUrl with no separator, so serverUrl must
            // already end with one; id 42 yields the server url followed by
            // messages.php#/p=read&ID=42.
            return "${ServerService(context).serverUrl}messages.php#/p=read&ID=$id"
        }

        /**
         * The whole views object is sent, so any other changes already set on it reach the widget
         * together with the message.
         */
        fun showPleaseLoginView(views: RemoteViews, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            views.setTextViewText(R.id.widget_error_message, "Please login into the app to get information")
            views.setViewVisibility(R.id.widget_error_message, View.VISIBLE)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Works like showPleaseLoginView, and only the message text differs.
         */
        fun showNoInternetConnectionView(views: RemoteViews, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            views.setTextViewText(R.id.widget_error_message, "Please check internet connection")
            views.setViewVisibility(R.id.widget_error_message, View.VISIBLE)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        fun getFlag(): Int {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE
            else
                PendingIntent.FLAG_UPDATE_CURRENT
        }

        /**
         * Resolves the layout by name, so "log" looks up widget_log; getIdentifier returns 0 when
         * no such layout exists, so callers get 0 rather than an exception.
         */
        fun getWidgetLayout(context: Context, widgetName: String): Int {
            return context.resources.getIdentifier("widget_$widgetName", "layout", context.packageName)
        }

        /**
         * Uses the same lookup for a view id: "log" finds log_list_view, and the result is 0 when
         * it is absent.
         */
        fun getListView(context: Context, widgetName: String): Int {
            return context.resources.getIdentifier("${widgetName}_list_view", "id", context.packageName)
        }

        /**
         * The input is in seconds. 3725 gives "1h 2m" and 3600 gives "1h 0m", because minutes are
         * always shown once hours are above zero; anything from 0 to 59 gives "<1m".
         */
        fun formatTimestampToMinutes(colldown: Int): String {
            val hours = colldown / 3600
            val minutes = (colldown % 3600) / 60
            return when {
                hours > 0 -> {
                    "${hours}h ${minutes}m"
                }
                minutes == 0 -> {
                    "<1m"
                }
                else -> {
                    "${minutes}m"
                }
            }
        }

        fun getEventTimeInLocal(seconds: Int): String {
            // The result counts from the current device time, so it depends on when the method is
            // called.
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.SECOND, seconds)
            val targetTimestamp = calendar.time
            // Only the hour and minute in the device time zone are kept, so a result past midnight
            // loses its day: 23:30 plus 3600 seconds gives "00:30".
            return SimpleDateFormat("HH:mm", Locale.getDefault()).format(targetTimestamp)
        }

        fun getDaysLeft(seconds: Int): Int {
            // Integer division drops partial days, so 172799 seconds gives 1.
            return seconds / 86400
        }

        fun isDarkTheme(context: Context): Boolean {
            // uiMode is masked down to its night bits, so only an explicit night mode counts as
            // dark and an undefined night mode returns false.
            return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }

        @Throws(InterruptedException::class)
        fun isAnyWidgetActive(context: Context): Boolean {
            // Classic widgets are checked through AppWidgetManager and Glance widgets through
            // GlanceAppWidgetManager, each against its own list of classes.
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val glanceAppWidgetManager =  GlanceAppWidgetManager(context)
            val availableWidgetIds = ArrayList<String>()
            val widgetComponents = listOf(
                InfoWidget::class.java,
                LogWidget::class.java,
                MessagesWidget::class.java,
                EventsWidget::class.java,
            )
            val glanceWidgetComponents = listOf(
                BoosterWidget::class.java,
                BoosterLtWidget::class.java,
                CooldownsWidget::class.java,
                CooldownsLtWidget::class.java,
                DrugWidget::class.java,
                DrugLtWidget::class.java,
                MedicalWidget::class.java,
                MedicalLtWidget::class.java,
                StatusesWidget::class.java
            )

            widgetComponents.forEach { w ->
                val widgetIds =
                    appWidgetManager.getAppWidgetIds(ComponentName(context, w))
                if (widgetIds.isNotEmpty()) {
                    availableWidgetIds.add(w.simpleName)
                }
            }

            glanceWidgetComponents.forEach { w ->
                runBlocking {
                    if (glanceAppWidgetManager.getGlanceIds(w).isNotEmpty()) {
                        availableWidgetIds.add(w.simpleName)
                    }
                }
            }

            // The collected class names are not returned; the result only says whether at least
            // one widget of any listed class exists.
            return (availableWidgetIds.isNotEmpty())
        }

        // Picks the icon stage (0-5) for the remaining cooldown in minutes
        fun getCooldownIcon(context: Context, type: Cooldowns, cooldown: Int): Int {
            // The cooldown arrives in seconds and is cut to whole minutes, so 89 seconds becomes 1
            // and 59 seconds becomes 0, which maps to stage 0.
            val updatedCooldown = (cooldown / 60)
            val power = when (type) {
                Cooldowns.MEDICAL -> {
                    // Branches are tried in order and neighbouring ranges share their ends, so a
                    // boundary value goes to the lower stage: 90 gives 1 and 91 gives 2. Negative
                    // values fall into the MIN_VALUE range and give 0, and anything over 360 gives
                    // 5.
                    when (updatedCooldown) {
                        0 -> 0
                        in 0..90 -> 1
                        in 90..180 -> 2
                        in 180..270 -> 3
                        in 270..360 -> 4
                        in Int.MIN_VALUE..360 -> 0
                        else -> 5
                    }
                }
                Cooldowns.BOOSTER -> {
                    // Booster uses the same scheme with 360-minute steps: 360 gives 1, 1000 gives
                    // 3, and anything over 1440 gives 5.
                    when (updatedCooldown) {
                        0 -> 0
                        in 0..360 -> 1
                        in 360..720 -> 2
                        in 720..1080 -> 3
                        in 1080..1440 -> 4
                        in Int.MIN_VALUE..1440 -> 0
                        else -> 5
                    }
                }
                Cooldowns.DRUG -> {
                    // Drug stages have uneven widths: 10 gives 1, 30 gives 2, 200 gives 4, and
                    // anything over 300 gives 5.
                    when (updatedCooldown) {
                        0 -> 0
                        in 0..10 -> 1
                        in 10..60 -> 2
                        in 60..120 -> 3
                        in 120..300 -> 4
                        in Int.MIN_VALUE..300 -> 0
                        else -> 5
                    }
                }
            }

            // The drawable name joins the type's lowercased toString with the stage, so each type
            // needs drawables for stages 0 to 5 to get an image for every stage.
            val URIPathAbbrev = "widget_cooldown_${type.toString().lowercase(Locale.ROOT)}_${power}"
            // getIdentifier yields 0 when no drawable has that name, and in that case the function
            // returns 0.
            val imgId = context.resources.getIdentifier(URIPathAbbrev, "drawable", context.packageName)
            return if (imgId == 0) {
                0
            } else {
                imgId
            }
        }
    }
}
