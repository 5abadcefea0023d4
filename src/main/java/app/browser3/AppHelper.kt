/*
 * Small stateless helpers shared across the app: parsing a date string in an HTTP-style format,
 * building one NotificationData per DefaultNotificationsItems entry, giving a short haptic tick
 * with the API that suits the running Android release, and asking each home-screen widget provider
 * to redraw. No function keeps state between calls; each one takes what it needs as arguments.
 */
package app.browser3

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import com.lanvaria.tornv2301860.data.NotificationData
import com.lanvaria.tornv2301860.widgets.ui.EventsWidget
import com.lanvaria.tornv2301860.widgets.ui.InfoWidget
import com.lanvaria.tornv2301860.widgets.ui.LogWidget
import com.lanvaria.tornv2301860.widgets.ui.MessagesWidget
import android.os.VibrationEffect
import com.lanvaria.tornv2301860.services.NotificationConfigurationService.DefaultNotificationsItems
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

object AppHelper {

    fun parseHttpDate(dateStr: String): Date {
        // A new formatter is made on each call, so concurrent callers never share SimpleDateFormat
        // state. The English locale makes day and month names parse the same on any device
        // language. Text that does not match the pattern makes parse throw ParseException.
        val sdf =
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzzz", Locale.ENGLISH)
        return sdf.parse(dateStr)
    }

    /**
     * Builds an ArrayList of NotificationData for every notification type
     */
    fun buildNotificationList(): ArrayList<NotificationData> {
        val notificationList = ArrayList<NotificationData>()

        // The list follows the entries' declaration order. item.name fills both the second and
        // fifth constructor arguments, and the last argument is always null.
        DefaultNotificationsItems.entries.forEach { item ->
            notificationList.add(
                NotificationData(
                    item.id,
                    item.name,
                    item.config,
                    item.soundEnum,
                    item.name,
                    null
                )
            )
        }
        return notificationList
    }

    /**
     * Vibrate
     */
    @Suppress("DEPRECATION")
    fun vibrate(context: Context) {
        // From API 31 the vibrator is reached through VibratorManager; older releases use the
        // single Vibrator system service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = context.getSystemService(
                Context.VIBRATOR_MANAGER_SERVICE
            ) as VibratorManager
            vibratorManager.defaultVibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
        } else {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // On the pre-31 path, a device without a vibrator gets no call at all.
            if (vibrator.hasVibrator()) {
                // Predefined effects need API 29; older releases take a duration in
                // milliseconds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
                } else {
                    //deprecated in API 26
                    vibrator.vibrate(4) // Vibrate for 4 milliseconds
                }
            }
        }
    }

    /**
     * Update widgets
     */
    fun updateWidgets(context: Context) {
        listOf(
            EventsWidget::class.java,
            MessagesWidget::class.java,
            LogWidget::class.java,
            InfoWidget::class.java
        ).forEach { widget ->
            val thisAppWidget = ComponentName(context, widget)
            val appWidgetManager = AppWidgetManager.getInstance(context.applicationContext)
            // ids holds every placed instance of this provider; when none are placed the array is
            // empty and the broadcast is still sent.
            val ids = appWidgetManager.getAppWidgetIds(thisAppWidget)
            // The explicit intent reaches only this provider class, so each of the four providers
            // gets its own update carrying its own ids.
            val updateIntent = Intent(context, widget)
            updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            context.sendBroadcast(updateIntent)

        }
    }
}
