/*
 * Shows a top snackbar for a notification Intent and can also vibrate and play that event's sound.
 * The Intent's "message" and "event" extras supply the text, pick the icon and select the
 * notification config. Tapping the bar passes the same Intent to MyCallback and dismisses it.
 * Sound and vibration happen only when the matching config equals ENABLE and the device ringer is
 * in normal mode. The config is found by a case-insensitive name match against
 * NotificationConfigurationService's list. Each service instance creates its own
 * NotificationViewModel for playback.
 */
package com.lanvaria.tornv2301860.services

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.browser3.AppHelper
import com.androidadvance.topsnackbar.TSnackbar
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.models.NotificationModel
import com.lanvaria.tornv2301860.model.NotificationViewModel
import com.lanvaria.tornv2301860.utils.GeneralUtils

import io.sentry.Sentry

class SnackBarService(private val mCtx: Context) {

    var soundService: NotificationViewModel

    init {
        soundService = NotificationViewModel(mCtx)
    }

    fun showSnackBar(view: View?, intent: Intent, callback: MyCallback) {

        val message = prepareMessage(intent)

        // Both view and the message extra must be non-null; !! throws otherwise, before anything
        // is shown.
        val snackbar = TSnackbar
                .make(view!!, message!!, TSnackbar.LENGTH_INDEFINITE)
        snackbar.setActionTextColor(Color.WHITE)
        val event =  intent.getStringExtra("event")
        val icon = prepareNotificationIcon(event)

        // getIdentifier returns 0 when no drawable named s_ic_<event> exists; e.g. event "travel"
        // looks up s_ic_travel, and a miss falls back to s_ic_message.
        snackbar.setIconLeft(if (icon == 0) R.drawable.s_ic_message else icon, 25f)
        snackbar.setIconPadding(60)

        val sbView = snackbar.view
        sbView.background = null
        sbView.setPadding(PADDING, PADDING, PADDING, PADDING)
        val textview = sbView.findViewById<TextView>(R.id.snackbar_text)!!
        textview.background = ContextCompat.getDrawable(mCtx, R.drawable.snackbar_ripple)
        textview.setTextColor(Color.BLACK)
        // The whole bar, not a separate action button, handles taps.
        sbView.setOnClickListener {
            callback.onSnackActionClick(intent)
            snackbar.dismiss()
        }

        slideDown(sbView)
        snackbar.setDuration(0)
        snackbar.show()

        // Any failure here is sent to Sentry without affecting the snackbar already shown. This
        // includes no matching model, where !! throws, and errors in vibration or playback.
        try {

            val currentConfiguration = getNotificationEventModel(event)

            if (currentConfiguration!!.config == NotificationConfigurationService.ENABLE && GeneralUtils.isDeviceInRingerNormalMode(mCtx)) {
                AppHelper.vibrate(mCtx)
                soundService.playSound(currentConfiguration.soundEnum, currentConfiguration.soundUri)
            }
        } catch (e: Exception) {
            Sentry.captureException(e)
        }

    }

    fun slideDown(view: View) {
        // Starts 1500 px above and moves to the view's own height over one second; fillAfter keeps
        // the view at the end position.
        val fromY = -1500f
        val toY = view.height.toFloat()
        val slide = TranslateAnimation(0F, 0F, fromY, toY)
        slide.duration = 1000
        slide.fillAfter = true
        view.startAnimation(slide)
    }

    private fun prepareMessage(intent: Intent?): String? {
        return intent!!.getStringExtra("message")
    }

    private fun prepareNotificationIcon(event: String?): Int {
        return mCtx.resources.getIdentifier("s_ic_$event", "drawable", mCtx.packageName)
    }

    private fun getNotificationEventModel(event: String?): NotificationModel? {
        val notificationConfigurationService = NotificationConfigurationService.getInstance(mCtx)
        for (model in notificationConfigurationService.notificationConfigurationList.notificationConfigurationList) {
            // A null event throws here, which showSnackBar's catch handles. Lowercasing both sides
            // lets "Travel" match "TRAVEL".
            if (model.name.lowercase() == event!!.lowercase()) {
                return model
            }
        }
        return null
    }

    interface MyCallback {
        fun onSnackActionClick(intent: Intent?)
    }

    companion object {
        private const val TAG = "SnackBarService"
        private const val PADDING = 30
    }
}
