package glancewidgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import app.cooldown2.BannerHost
import app.widget.CooldownsWidgetStore

/**
 * Medical cooldown, time left: the content of BannerHost(0), hosted by MedicalWidgetReceiver.
 */
class MedicalWidget : GlanceAppWidget() {
    override val stateDefinition = CooldownsWidgetStore

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val host = BannerHost(0)
        provideContent { host.Content(context) }
    }
}
