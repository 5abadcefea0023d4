/*
 * Reads the widget status JSON from a preferences snapshot and parses it with Gson into a Status.
 * When the key is absent, it falls back to the default status JSON.
 */
package app.widget2

import android.content.Context
import app.widget.BarWidgetRepository
import app.widget.ReadInfoWidgetDataSnapshot
import com.google.gson.Gson
import com.lanvaria.tornv2301860.widgets.data.Status
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.EmptyCoroutineContext

class LoadStatusCoroutine(
    private val context: Context,
) {
    suspend operator fun invoke(): Status {
        val preferences = ReadInfoWidgetDataSnapshot(context.applicationContext)
        // Blocks the calling thread until the snapshot has been read, then indexes it by
        // STATUS_KEY.
        val json = runBlocking(
            EmptyCoroutineContext,
            preferences
        )[BarWidgetRepository.STATUS_KEY] as String?
        val jsonString = json ?: BarWidgetRepository.DEFAULT_STATUS_JSON
        return Gson().fromJson(jsonString, Status::class.java)
    }
}
