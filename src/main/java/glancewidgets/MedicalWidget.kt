/*
 * Shows the medical cooldown on a home-screen widget in the TIME_LEFT format. Glance calls
 * provideGlance, whose content lambda runs Content. Content loads the cooldown through runBlocking
 * and renders it with BaseCooldown inside OneCooldown. The widget shares CooldownsWidgetStore
 * with the local-time one (BannerHost(1)), so both read the same stored value and differ only in
 * the format they pass.
 */
package glancewidgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.state.GlanceStateDefinition
import com.lanvaria.tornv2301860.widgets.consts.Cooldowns
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import app.cooldown2.MedicalTimeLeftLoader
import app.widget.CooldownsWidgetStore
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.BaseCooldown
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.OneCooldown
import kotlinx.coroutines.runBlocking

class MedicalWidget : GlanceAppWidget() {

    /**
     * runBlocking makes the composing thread wait until loadCooldown returns, so the first frame
     * already has the value.
     */
    @Composable
    fun Content(context: Context) {
        // Reads the stored cooldown synchronously during composition
        val cooldown = runBlocking { loadCooldown(context) }
        OneCooldown {
            // TIME_LEFT selects the format for this widget, where BannerHost(1) passes
            // LOCAL_TIME for the same cooldown.
            BaseCooldown(Cooldowns.MEDICAL, cooldown, CooldownFormat.TIME_LEFT)
        }
    }

    private suspend fun loadCooldown(context: Context): Int = MedicalTimeLeftLoader(context).load()

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { Content(context) }
    }

    /**
     * The override forwards straight to super.onDelete and keeps the default deletion behaviour.
     */
    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        super.onDelete(context, glanceId)
    }

    /**
     * Glance keeps this widget's state in the Preferences store that CooldownsWidgetStore
     * provides.
     */
    override val stateDefinition: GlanceStateDefinition<Preferences> = CooldownsWidgetStore
}
