package com.lanvaria.tornv2301860.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.widget.Toast
import app.core.TornUrls
import java.util.Calendar

/** Small helpers shared by the screens, the browser and the services. */
object Utils {
    /** Version of the app the backend is told about (see APIService's app_version). */
    const val APP_VERSION = "2.2.54"

    @JvmStatic
    val appInfo: String
        get() = APP_VERSION

    @JvmStatic
    val deviceInfo: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}"

    @JvmStatic
    val osInfo: String
        get() = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"

    /** App, device and system in one line, as pages read it from localStorage. */
    @JvmStatic
    fun getInfo(): String = "App v$appInfo, $deviceInfo, $osInfo"

    @JvmStatic
    fun showToast(context: Context?, text: String?, duration: Int = Toast.LENGTH_SHORT) {
        context ?: return
        Toast.makeText(context, text, duration).show()
    }

    /** The text's UTF-8 bytes in Base64, on one line (the login sends the password this way). */
    @JvmStatic
    fun convertTobase64(text: String): String =
        android.util.Base64.encodeToString(text.toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP)

    @JvmStatic
    fun saveTextToClipboard(context: Context, label: String, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /** Seconds since the epoch. */
    @JvmStatic
    fun getTimestamp(): Long = System.currentTimeMillis() / 1000

    /** True when `days` days have passed since the timestamp in seconds. */
    @JvmStatic
    fun isDateHasCome(timestamp: Long, days: Int): Boolean =
        getTimestamp() - timestamp >= days * 24L * 60 * 60

    /**
     * True when `amount` units of the Calendar `field` (days unless given) have passed since the
     * time in milliseconds.
     */
    @JvmStatic
    fun isTimeHasCome(timeMs: Long, amount: Int, field: Int = Calendar.DATE): Boolean {
        val due = Calendar.getInstance().apply { timeInMillis = timeMs; add(field, amount) }
        return !Calendar.getInstance().before(due)
    }

    @JvmStatic
    fun convertIntToBool(value: Int): Boolean = value == 1

    @JvmStatic
    fun convertBoolToString(value: Boolean): String = if (value) "1" else "0"

    /** The URL followed by its parameters as a query string. */
    @JvmStatic
    fun prepareRequestDataString(url: String, params: HashMap<String, String>): String =
        url + RequestHandler.prepareRequestDataString(params)

    /**
     * Pages of the game's own site (the server's domain and its subdomains) stay in the app's
     * browser; everything else goes to another app.
     */
    @JvmStatic
    fun isUrlForTornBrowser(url: String): Boolean {
        // A server on a port names the port in its domain, and then a link must be on that port.
        val authority = Uri.parse(url).let { if (':' in TornUrls.domain()) "${it.host}:${it.port}" else it.host }?.lowercase() ?: return false
        val domain = TornUrls.domain().lowercase()
        return authority == domain || authority.endsWith(".$domain")
    }

    /** Users' avatars and the default profile pictures get no context menu. */
    @JvmStatic
    fun isAvatarImageUrl(url: String): Boolean =
        url.contains(TornUrls.hostUrl("avatars").substringAfter("//"), ignoreCase = true) ||
            url.contains("/profile_girl.jpg") || url.contains("/profile_man.jpg")

    @JvmStatic
    fun isAwardImageUrl(url: String): Boolean =
        url.contains(TornUrls.hostUrl("awardimages").substringAfter("//"), ignoreCase = true)

    @JvmStatic
    fun isHonorImageUrl(url: String): Boolean = url.contains("/images/honors/")
}
