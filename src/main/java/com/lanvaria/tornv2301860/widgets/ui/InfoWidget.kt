/*
 * Draws the info widget with plain RemoteViews, doing all drawing in onReceive, so that any
 * broadcast this provider gets redraws every instance after the base class has dispatched it. Per
 * instance it picks a layout from the launcher-reported width and checks connectivity and login.
 * It then reads status, bars, notifications and cooldowns from the info widget data store and
 * BarWidgetRepository, fills text, bars, icons and padding, pushes the views and restarts the
 * shared InfoWidgetTimer. The lifecycle callbacks keep the widget_active_state flag in step,
 * schedule the shared refresh job on the first instance and stop the timer after the last.
 */
package com.lanvaria.tornv2301860.widgets.ui

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.lanvaria.tornv2301860.widgets.WidgetTracker
import com.google.gson.Gson
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.widgets.data.Bar
import com.lanvaria.tornv2301860.widgets.data.Cooldowns
import com.lanvaria.tornv2301860.widgets.data.Notifications
import com.lanvaria.tornv2301860.widgets.data.Status
import com.lanvaria.tornv2301860.widgets.receivers.InfoWidgetBroadcastReceiver
import com.lanvaria.tornv2301860.widgets.consts.Cooldowns as CooldownType
import app.widget.BarWidgetRepository
import app.widget.infoWidgetDataStore
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.coroutines.runBlocking
import logging.AppLogger
import logging.AppLoggerHolder
import app.widget3.WidgetHelper
import app.widget3.WidgetViewUpdater
import app.widget.update.WidgetJobScheduler
import widgettimers.InfoWidgetTimer

class InfoWidget : AppWidgetProvider()  {

    /**
     * super.onReceive runs first, so the lifecycle callbacks below finish before the redraw; the
     * redraw then runs for every intent, whatever its action.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // With a null context nothing is drawn; only the manager lookup above has run.
        if (context != null) {
        val widgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, InfoWidget::class.java)
        )
        // An empty id list, such as after the last instance is deleted, skips the loop and draws
        // nothing.
        for (appWidgetId in widgetIds) {
            System.currentTimeMillis()
            AppLoggerHolder.logger.debug()
            // The launcher reports these options in dp; the min width picks the layout and width
            // class, and the max height picks the padding set below.
            val minWidth = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(
                AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val maxHeight = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(
                AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

            // Size categories based on width - simplified for normal screens
            val sizeCategory = (minWidth - 30) / 70
            // The width is split by integer division into 70-dp steps after a 30-dp offset.
            // minWidth 250 gives 220/70 = 3 and layout 2, minWidth 320 gives 290/70 = 4 and layout
            // 5, and minWidth 90 gives 60/70 = 0, which also falls to layout 5.
            val layoutNumber = when (sizeCategory) {
                1, 2, 3 -> 2
                else -> 5
            }
            AppLogger.log()
            // The layout is resolved by name at run time, so every number the when above yields
            // needs a matching widget_info_layout_ resource; only 2 and 5 are asked for.
            val layoutRes = context.resources.getIdentifier(
                "widget_info_layout_$layoutNumber",
                "layout",
                context.packageName
            )
            // A fresh RemoteViews is built per instance and per broadcast; the settings made on it
            // below in this method reach the launcher through the updateAppWidget call at the end.
            val views = RemoteViews(context.packageName, layoutRes)

            // Check network connectivity
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                val network = connectivityManager?.activeNetwork
                val networkCapabilities = if (connectivityManager != null && network != null) {
                    connectivityManager.getNetworkCapabilities(network)
                } else null

                // The widget counts as online only with an active network that is both validated
                // and internet-capable; a missing service, network or capability set counts as
                // offline.
                val isNetworkAvailable = connectivityManager != null &&
                        network != null &&
                        networkCapabilities != null &&
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

                // Being offline does not stop the pass: the helper gets the same views, and the
                // login check and data rendering still run on whatever the store last held.
                if (!isNetworkAvailable) {
                    WidgetHelper.showNetworkError(views, appWidgetManager, appWidgetId)
                }


            // Check if user is logged in
            val userRepository = UserRepository(context)
            val isLoggedIn = userRepository.isLoggedInWith2fa



            // When logged out, only the login prompt helper runs for this instance; no data is
            // read, and neither updateAppWidget nor the timer below is reached for it.
            if (!isLoggedIn) {
                WidgetHelper.showLoginPrompt(views, appWidgetManager, appWidgetId)
            } else {


                // The values the refresh job stored in the info widget's store; a value never
                // stored reads as the repository's default.
                val stored = runBlocking { context.infoWidgetDataStore.data.first() }
                // The runBlocking read above waits on the calling thread for the store's first
                // snapshot. ignoreUnknownKeys lets the stored status JSON carry fields the Status
                // class lacks without failing the decode.
                val statusData: Status? = Json { ignoreUnknownKeys = true }.decodeFromString(
                    Status.serializer(),
                    stored[BarWidgetRepository.STATUS_KEY] ?: BarWidgetRepository.DEFAULT_STATUS_JSON
                )
                // Bars come from BarWidgetRepository.readBar, one call per key, not from the
                // snapshot above; each result gives the current and maximum values used below.
                val barEnergyData = BarWidgetRepository.readBar(context, BarWidgetRepository.ENERGY_KEY)
                val barNerveData = BarWidgetRepository.readBar(context, BarWidgetRepository.NERVE_KEY)
                val barHappyData = BarWidgetRepository.readBar(context, BarWidgetRepository.HAPPY_KEY)
                val barLifeData = BarWidgetRepository.readBar(context, BarWidgetRepository.LIFE_KEY)
                val barChainData = BarWidgetRepository.readBar(context, BarWidgetRepository.CHAIN_KEY)
                // Notifications and cooldowns are decoded with Gson into nullable types, and the
                // icon code below runs only when the decoded object is not null.
                val notificationsData: Notifications? = Gson().fromJson(
                    stored[BarWidgetRepository.NOTIFICATIONS_KEY] ?: BarWidgetRepository.DEFAULT_NOTIFICATIONS_JSON,
                    Notifications::class.java
                )
                // Missing cooldowns read as 0, which hides the matching icon below.
                val cooldownsData: Cooldowns? = Gson().fromJson(
                    stored[BarWidgetRepository.COOLDOWNS_KEY] ?: BarWidgetRepository.DEFAULT_COOLDOWNS_JSON,
                    Cooldowns::class.java
                )

                Gson().toJson(statusData)
                AppLogger.log()
                Gson().toJson(notificationsData)
                AppLogger.log()


                // Set status description
                views.setTextViewText(R.id.widget_player_name, statusData?.description)
                // Show the status text and hide the update time
                views.setViewVisibility(R.id.widget_player_name, View.VISIBLE)
                views.setViewVisibility(R.id.widget_update_time, View.GONE)
                // A launcher keeps the visibility an earlier update set: hide the login prompt, and
                // a network error once the connection is back.
                if (isNetworkAvailable) views.setViewVisibility(R.id.errorText, View.GONE)

                // Add click listener that opens the app
                views.setOnClickPendingIntent(
                    R.id.widget_network_error,
                    WidgetHelper.createBroadcastIntent(
                        context,
                        InfoWidgetBroadcastReceiver::class.java,
                        "torn_widget_info_open_app_click_action"
                    )
                )
                // Refresh and open-app clicks are both broadcasts to InfoWidgetBroadcastReceiver,
                // told apart by their action strings; the open-app listener sits on the network
                // error view.
                val refreshPendingIntent = WidgetHelper.createBroadcastIntent(
                    context,
                    InfoWidgetBroadcastReceiver::class.java,
                    "torn_widget_info_refresh_action"
                )

                // Set up refresh button click listener
                views.setOnClickPendingIntent(
                    R.id.widget_info_refresh_layout,
                    refreshPendingIntent
                )
                // The refresh control is shown on every logged-in pass, once data is drawn.
                views.setViewVisibility(R.id.widget_info_refresh_layout, View.VISIBLE)


                // Update progress bars with the updated data
                WidgetViewUpdater.updateProgressBar(
                    views,
                    barEnergyData.current,
                    barEnergyData.maximum.toInt(),
                    R.id.progress_energy_track,
                    R.id.progress_energy,
                    R.id.progress_energy_text
                )

                WidgetViewUpdater.updateProgressBar(
                    views,
                    barNerveData.current,
                    barNerveData.maximum.toInt(),
                    R.id.progress_nerve_track,
                    R.id.progress_nerve,
                    R.id.progress_nerve_text
                )

                WidgetViewUpdater.updateProgressBar(
                    views,
                    barHappyData.current,
                    barHappyData.maximum.toInt(),
                    R.id.progress_happy_track,
                    R.id.progress_happy,
                    R.id.progress_happy_text
                )

                WidgetViewUpdater.updateProgressBar(
                    views,
                    barLifeData.current,
                    barLifeData.maximum.toInt(),
                    R.id.progress_life_track,
                    R.id.progress_life,
                    R.id.progress_life_text
                )


                // The chain's current value drives three things below: the chain counter's
                // visibility, the tighter padding for small widgets, and whether all bars are
                // hidden.
                val chainCurrent = barChainData.current

                WidgetViewUpdater.updateProgressBar(
                    views,
                    chainCurrent,
                    barChainData.maximum.toInt(),
                    R.id.progress_chain_track,
                    R.id.progress_chain,
                    R.id.progress_chain_text
                )
                // Zero or a negative value hides the counter; 1 or more shows it.
                if (chainCurrent < 1){
                    views.setViewVisibility(R.id.chain_counter, View.GONE)
                } else {
                    views.setViewVisibility(R.id.chain_counter, View.VISIBLE)
                }

                // The counts are set as text before the null checks below, so they update even
                // when the colour and icon branches are skipped.
                views.setTextViewText(R.id.widget_php_messages_text, notificationsData?.messages.toString())
                views.setTextViewText(R.id.widget_php_events_text, notificationsData?.events.toString())

                // RemoteViews.setViewPadding takes pixels; heights under 95 get the compact set,
                // and all others the roomier one.
                if (maxHeight < 95) {
                    views.setViewPadding(R.id.widget_info_bar_container, 25, 10, 25, 10)
                    views.setViewPadding(R.id.layout_bars, 0, 10, 0, 0)
                    views.setViewPadding(R.id.widget_cd_container, 25, 13, 25, 0)
                } else {
                    views.setViewPadding(R.id.widget_info_bar_container, 25, 22, 25, 22)
                    views.setViewPadding(R.id.layout_bars, 0, 25, 0, 0)
                    views.setViewPadding(R.id.widget_cd_container, 25, 20, 25, 0)
                    // For example, minWidth 250 (category 3), maxHeight 150 and a chain of 12
                    // first get the roomy padding, then layout_bars top 5 and the tighter outer
                    // padding override it; with a chain of 0, the roomy padding stays.
                    if (sizeCategory <= 3 && maxHeight <= 176) {
                        if (barChainData.current != 0) {
                            views.setViewPadding(R.id.layout_bars, 0, 5, 0, 0)
                            views.setViewPadding(R.id.widget_info_layout, 0, 5, 0, 7)
                            views.setViewPadding(R.id.widget_cd_container, 25, 15, 25, 0)
                        }
                    }
                }


                //  MESSAGES ->
                // Messages message icon color
                if (notificationsData != null) {
                    // Both branches set the icon and the colour, so a count dropping to 0 swaps
                    // back to the empty icon and the plain text colour instead of keeping the
                    // earlier look.
                    if (notificationsData.messages > 0) {
                        views.setImageViewResource(
                            R.id.widget_php_ic_messages,
                            R.drawable.ic_message // Unread message icon
                        )
                        views.setTextColor(
                            R.id.widget_php_messages_text,
                            ContextCompat.getColor(
                                context,
                                R.color.widget_bar_positive
                            )
                        )
                    } else {
                        views.setImageViewResource(
                            R.id.widget_php_ic_messages,
                            R.drawable.ic_message_empty // No unread messages icon
                        )
                        views.setTextColor(
                            R.id.widget_php_messages_text,
                            ContextCompat.getColor(
                                context,
                                R.color.widget_bar_text
                            )
                        )
                    }
                }

                //  EVENTS ->
                // Events message icon color
                if (notificationsData != null) {
                    // The same rule as for messages applies: above 0 the filled icon and the
                    // positive colour, otherwise the empty icon and the normal text colour.
                    if (notificationsData.events > 0) {
                        views.setImageViewResource(
                            R.id.widget_php_ic_events,
                            R.drawable.ic_events // Unread notification icon
                        )
                        views.setTextColor(
                            R.id.widget_php_events_text,
                            ContextCompat.getColor(
                                context,
                                R.color.widget_bar_positive
                            )
                        )
                    } else {
                        views.setImageViewResource(
                            R.id.widget_php_ic_events,
                            R.drawable.ic_events_empty // No unread notifications icon
                        )
                        views.setTextColor(
                            R.id.widget_php_events_text,
                            ContextCompat.getColor(
                                context,
                                R.color.widget_bar_text
                            )
                        )
                    }
                }

                // Categories 0 to 2, or any non-zero chain, hide every bar container and progress
                // view. For example, category 3 with a chain of 0 reaches the per-bar rules, but
                // category 3 with a chain of 5 hides all five bars.
                if (sizeCategory <= 2 || barChainData.current != 0) {
                    views.setViewVisibility(R.id.widget_energy_bar_container, View.GONE)
                    views.setViewVisibility(R.id.progress_energy, View.GONE)
                    views.setViewVisibility(R.id.widget_nerve_bar_container, View.GONE)
                    views.setViewVisibility(R.id.progress_nerve, View.GONE)
                    views.setViewVisibility(R.id.widget_happy_bar_container, View.GONE)
                    views.setViewVisibility(R.id.progress_happy, View.GONE)
                    views.setViewVisibility(R.id.widget_life_bar_container, View.GONE)
                    views.setViewVisibility(R.id.progress_life, View.GONE)
                    views.setViewVisibility(R.id.widget_chain_bar_container, View.GONE)
                    views.setViewVisibility(R.id.progress_chain, View.GONE)
                } else {
                        // Each bar's visibility is left to WidgetViewUpdater, which is given the
                        // bar data and a name string.
                        WidgetViewUpdater.updateBarVisibility(
                            views,
                            barEnergyData,
                            "energy"
                        )

                        WidgetViewUpdater.updateBarVisibility(
                            views,
                            barNerveData,
                            "nerve"
                        )
                        WidgetViewUpdater.updateBarVisibility(
                            views,
                            barHappyData,
                            "happy"
                        )
                        WidgetViewUpdater.updateBarVisibility(
                            views,
                            barLifeData,
                            "life"
                        )
                        WidgetViewUpdater.updateBarVisibility(
                            views,
                            barChainData,
                            "chain"
                        )
                }

                    Gson().toJson(cooldownsData)
                    AppLogger.log()

                // If cooldownsData is null, the icons keep the visibility set by the layout.
                cooldownsData?.apply {
                    // Each cooldown icon is shown only for a value above 0, and WidgetHelper picks
                    // its drawable from the cooldown type and the same value.
                    views.setViewVisibility(
                        R.id.widget_drug_icon,
                        if (this.drug > 0) View.VISIBLE else View.GONE
                    )
                    views.setImageViewResource(
                        R.id.widget_drug_icon,
                        WidgetHelper.getCooldownDrawable(
                            context,
                            CooldownType.DRUG,
                            this.drug
                        )
                    )
                }

                cooldownsData?.apply {
                    views.setViewVisibility(
                        R.id.widget_medical_icon,
                        if (this.medical > 0) View.VISIBLE else View.GONE
                    )
                    views.setImageViewResource(
                        R.id.widget_medical_icon,
                        WidgetHelper.getCooldownDrawable(
                            context,
                            CooldownType.MEDICAL,
                            this.medical
                        )
                    )
                }

                cooldownsData?.apply {
                    views.setViewVisibility(
                        R.id.widget_booster_icon,
                        if (this.booster > 0) View.VISIBLE else View.GONE
                    )
                    views.setImageViewResource(
                        R.id.widget_booster_icon,
                        WidgetHelper.getCooldownDrawable(
                            context,
                            CooldownType.BOOSTER,
                            this.booster
                        )
                    )
                }



                // Update the widget
                appWidgetManager.updateAppWidget(
                    appWidgetId,
                    views
                )

                // Restart the shared refresh timer for this widget
                val refreshViews = { appWidgetManager.updateAppWidget(appWidgetId, views) }
                // InfoWidgetTimer holds one timer shared by all instances. Each iteration cancels
                // the previous one, so after the loop only the last drawn widget's timer is
                // running.
                InfoWidgetTimer.countDownTimer?.cancel()
                // refreshViews captures this iteration's id and views, so whenever InfoCountDown
                // invokes it, it re-pushes those same RemoteViews rather than reading fresh data.
                InfoWidgetTimer.countDownTimer = InfoCountDown().start { refreshViews() }

            }
    }
        }
    }

    /**
     * Context is nullable here; with null, neither the flag nor the job is set. The KTX edit block
     * writes the change with apply, not commit.
     */
    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        if (context != null) {
            // Set widget active state when first widget is added
            context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit {
                putBoolean("InfoWidget", true)
            }
            WidgetJobScheduler.scheduleJob(context)
        }
        AppLoggerHolder.logger.debug()
    }

    /**
     * The platform calls onDisabled once the last instance is removed, so the shared timer stops
     * re-pushing views at that point.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        InfoWidgetTimer.countDownTimer?.cancel()
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Check if this is the last widget being deleted
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // The remaining instances are read back from the manager rather than taken from
        // appWidgetIds, so deleting one of several leaves the flag set.
        val remainingIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, InfoWidget::class.java)
        )

        if (remainingIds.isEmpty()) {
            // No more InfoWidget instances, mark as inactive
            WidgetTracker.setFlag(
                InfoWidget::class.java,
                context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit(),
                false
            )
        }
    }

    /**
     * AppWidgetProvider.onUpdate draws nothing; this only sets the flag, and the drawing for the
     * same broadcast happens in onReceive after it returns.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Ensure widget active state is set when widgets are updated
        WidgetTracker.setFlag(
            InfoWidget::class.java,
            context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE).edit(),
            true
        )
    }

    companion object
}
