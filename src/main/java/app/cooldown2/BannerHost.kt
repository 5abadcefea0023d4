package app.cooldown2

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import kotlinx.coroutines.runBlocking
import app.util2.WidgetContainer
import app.widget.WidgetStateDefinition
import u7.MedicalTimeLeftContent
import u7.MedicalLocalTimeContent

/**
 * variant selects the content: 0 shows the medical cooldown as time left, and any other value shows
 * it as local time.
 */
class BannerHost(private val variant: Int) : GlanceAppWidget() {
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
        if (variant == 0) {
            val value = runBlocking { MedicalTimeLeftLoader(context).load() }
            WidgetContainer { MedicalTimeLeftContent(value) }
        } else {
            val value = runBlocking { MedicalLocalTimeLoader(context).load() }
            WidgetContainer { MedicalLocalTimeContent(value) }
        }
    }
}
