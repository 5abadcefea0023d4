package app.cooldown2

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import kotlinx.coroutines.runBlocking
import app.util2.WidgetContainer
import app.widget.WidgetStateDefinition
import u7.PrefsWidgetContent
import u7.StatusWidgetContent

/**
 * size selects the content: 0 shows the prefs widget, and any other value shows the status widget.
 */
class BannerHost(private val size: Int) : GlanceAppWidget() {
    /**
     * This is the same WidgetStateDefinition the loaders read their values from.
     */
    override val stateDefinition = WidgetStateDefinition

    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // The value is read inside Content, so every recomposition repeats the DataStore read.
            Content(context)
        }
    }

    @Composable
    fun Content(context: Context) {
        // The stored value is read synchronously before the widget content is composed
        if (size == 0) {
            val value = runBlocking { WidgetPrefsLoader(context).load() }
            WidgetContainer { PrefsWidgetContent(value) }
        } else {
            val value = runBlocking { WidgetStatusLoader(context).load() }
            WidgetContainer { StatusWidgetContent(value) }
        }
    }
}
