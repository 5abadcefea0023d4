/*
 * Collects shared helpers: bitmap effects, span styling for links, chaining extensions on nullable
 * values, and URL string fixes. GeneralUtils adds ringer-mode checks, notification settings lookup
 * and logout. The extensions keep no state. The GeneralUtils methods read or clear state through
 * the app's repositories and services, and logout also notifies other screens through a local
 * broadcast.
 */
package com.lanvaria.tornv2301860.utils

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import android.media.AudioManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvaria.tornv2301860.data.NotificationData
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.services.NotificationConfigurationService
import org.json.JSONObject
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import com.lanvaria.tornv2301860.services.ServerService

// Extensions
fun Bitmap.drawBitmapGlow(glow: Boolean = true, glowColor: Int = Color.WHITE): Bitmap {
    // The canvas is 8 pixels larger in each dimension. The blurred mask is drawn at the origin and
    // the source at 6,6. The final crop starts at 6,6 and spans width+1 by height+1, so a 100x100
    // input gives a 101x101 result.
    val outBitmap = Bitmap.createBitmap(this.width+8, this.height+8, Bitmap.Config.ARGB_8888);
    val mCanvas = Canvas(outBitmap)
    // Clear the Canvas with a transparent color
    mCanvas.drawColor(0, PorterDuff.Mode.CLEAR)

    val paint = Paint()
    paint.maskFilter = BlurMaskFilter(6f, BlurMaskFilter.Blur.NORMAL)

    // Extract a mask image by applying a blur filter
    val offsetXY = IntArray(2)
    val alphaMask: Bitmap = this.extractAlpha(paint, offsetXY)

    // Draw the mask with a specific color and opacity (if needed)
    val glowPaint = Paint()
    glowPaint.color = glowColor

    // Draw the input image (alpha mask) and output into the Canvas.
    if (glow) {
        mCanvas.drawBitmap(alphaMask, 0f, 0f, glowPaint)
    }
    // The mask is recycled only after it has been drawn, because it is no longer needed once
    // copied onto the canvas.
    alphaMask.recycle()

    // Draw the original image over the output image
    mCanvas.drawBitmap(this,6f, 6f,null)
    return Bitmap.createBitmap(outBitmap, 6, 6, outBitmap.width - 7, outBitmap.height - 7)
}

fun Bitmap.drawGradient(color1: Int, color2: Int): Bitmap {
    val width = this.width
    val height = this.height
    val outBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
    val canvas = Canvas(outBitmap)
    canvas.drawBitmap(this, 0f, 0f, null)
    val paint = Paint()
    paint.shader = LinearGradient(
        0f, 0f, 0f, height.toFloat(), color1,
        color2, Shader.TileMode.CLAMP
    )
    // SRC_IN keeps the gradient only where the copied image has alpha. Opaque pixels shade from
    // color1 at the top to color2 at the bottom, and transparent ones stay clear.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawRect(
        0f, 0f, width.toFloat(),
        height.toFloat(), paint
    )
    return outBitmap;
}

fun Spanned.removeLinkUnderlineWithColor(color: Int): Spannable {
    val spannable = SpannableString(this)
    // Each URLSpan is replaced by a plain color span over the same range. The text loses its link
    // behavior and default underline but keeps the color.
    val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
    for (span in spans) {
        val start = spannable.getSpanStart(span)
        val end = spannable.getSpanEnd(span)
        spannable.removeSpan(span)
        spannable.setSpan(ForegroundColorSpan(color), start, end, 0)
    }
    return spannable
}

fun CheckBox.addClickableLink(fullText: String, linkText: SpannableString, callback: () -> Unit) {

    val clickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            // cancel all pending touches
            widget.cancelPendingInputEvents();
            callback()
        }
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }
    linkText.setSpan(clickableSpan, 0, linkText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    linkText.setSpan(ForegroundColorSpan(Color.parseColor("#006699")), 0, linkText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    // Replace link text with pattern
    val finalText = fullText.replace(linkText.toString(), "^1", false)
    // Generate final message
    val finalMsg = TextUtils.expandTemplate(finalText, linkText)
    // Apply final text
    this.text = finalMsg
    // Without LinkMovementMethod, taps on the CheckBox text would not reach the ClickableSpan.
    this.movementMethod = LinkMovementMethod.getInstance()
}

// Boolean extensions
inline infix fun Boolean?.ifTrue(block: (Boolean) -> Unit): Boolean? {
    // Both Boolean helpers return the receiver so calls can be chained, as in flag ifTrue {...}
    // ifFalse {...}. ifFalse treats null as false.
    if (this == true) block(this)
    return this
}

inline infix fun Boolean?.ifFalse(block: (Boolean?) -> Unit): Boolean? {
    if (this == false || this == null) block(this)
    return this
}

// String extensions
inline infix fun String?.ifNotEmpty(block: (String?) -> Unit): String? {
    // A null receiver is not equal to the empty string, so the block also runs for null.
    if ("" != this) block(this)
    return this
}

// Int extensions
inline infix fun Int?.ifZero(number: (Int) -> Unit): Boolean? {
    // The block runs only for a non-null zero, and the result is false in every case.
    if (this != null) {
        if (this == 0) number(this)
    }
    return false
}

inline infix fun Int?.ifPositive(number: (Int) -> Unit): Boolean? {
    if (this!! > 0) number(this)
    return false
}

fun String.validateLastSlash(): String {
    // Adds at most one slash. removeSlashBefore likewise drops only one leading slash, so "//a"
    // becomes "/a".
    if (!this.endsWith("/")) return  "$this/"
    return this
}

fun String.removeSlashBefore(): String {
    if (this.startsWith("/")) return this.drop(1)
    return this
}

// Number extensions
val Number.toPx: Float
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics)

fun String.addServerDomain(context: Context): String {
    // Joins the server URL and this string as they are. validateLastSlash and removeSlashBefore
    // can be applied first to prevent a missing or doubled slash.
    return ServerService(context).getServerUrl()+this
}

fun Int.toBoolean():Boolean {
    // Only positive values map to true; zero and negatives give false.
    return this > 0
}

object GeneralUtils {

    @JvmStatic
    fun isDeviceInRingerNormalMode(context: Context): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL
    }

    /**
     * The notification settings as saved from the drawer; before the first change, the
     * configuration kept at login; without one, the defaults.
     */
    @JvmStatic
    fun getNotificationSettings(context: Context): List<NotificationData> {
        val settingsRepository = SettingsRepository(context)
        val type = object : TypeToken<List<NotificationData>>() {}.type
        val saved = settingsRepository.notificationSettings
        // Each fallback swallows its own parse error, so bad saved JSON falls through to the login
        // configuration and then to the service defaults.
        if (!saved.isNullOrEmpty()) {
            try {
                return Gson().fromJson(saved, type)
            } catch (_: Exception) {}
        }
        try {
            // The stored value is a JSON object that wraps the list under
            // notificationConfigurationList; only that array is parsed into NotificationData.
            val configArray = JSONObject(settingsRepository.settings.notificationConfigurationList)
                .getJSONArray("notificationConfigurationList")
            return Gson().fromJson(configArray.toString(), type)
        } catch (_: Exception) {}
        val configurationList = NotificationConfigurationService.getInstance(context)
            .notificationConfigurationList.notificationConfigurationList
        return configurationList.map {
            NotificationData(it.id, it.name, it.config, it.soundEnum, it.channelId, it.soundUri)
        }
    }

    /**
     * Clears the stored user data (the repository keeps the device token) and tells the open
     * screens, through the local logout broadcast, to leave the session.
     */
    @JvmStatic
    fun logout(context: Context) {
        UserRepository(context).logout()
        // The broadcast goes out after the repository's logout call has returned.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("intent_action_notification_logout"))
    }
}
