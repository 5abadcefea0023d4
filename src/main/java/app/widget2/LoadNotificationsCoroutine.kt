/*
 * Reads the widget notifications JSON from stored preferences and parses it with Gson into a
 * Notifications object. When the key is absent, it falls back to the default JSON.
 */
package app.widget2

import android.content.Context
import app.widget.BarWidgetRepository
import app.widget.ReadInfoWidgetDataCopy
import com.google.gson.Gson
import com.lanvaria.tornv2301860.widgets.data.Notifications
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.EmptyCoroutineContext

class LoadNotificationsCoroutine(
    private val context: Context,
) {
    suspend operator fun invoke(): Notifications {
        val preferences = ReadInfoWidgetDataCopy(context.applicationContext)
        // runBlocking runs the reader to completion on the calling thread. A stored value that is
        // not a String throws ClassCastException at the cast.
        val json = runBlocking(
            EmptyCoroutineContext,
            preferences
        )[BarWidgetRepository.NOTIFICATIONS_KEY] as String?
        val jsonString = json ?: BarWidgetRepository.DEFAULT_NOTIFICATIONS_JSON
        return Gson().fromJson(jsonString, Notifications::class.java)
    }
}
