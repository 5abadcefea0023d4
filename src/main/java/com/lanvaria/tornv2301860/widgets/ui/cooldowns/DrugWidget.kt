/*
 * Builds a Glance widget for the drug cooldown in the TIME_LEFT format. provideGlance hands
 * composition to Content, which fetches the value with cooldownFor and wraps one BaseCooldown in
 * OneCooldown. Apart from its format it matches DrugLtWidget line for line.
 */
package com.lanvaria.tornv2301860.widgets.ui.cooldowns

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.state.GlanceStateDefinition
import com.lanvaria.tornv2301860.widgets.consts.Cooldowns
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import com.lanvaria.tornv2301860.widgets.stateDefinition.CooldownsStateDefinition
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.BaseCooldown
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.OneCooldown
import kotlinx.coroutines.runBlocking

class DrugWidget : GlanceAppWidget() {
    /**
     * Shares the preferences-backed cooldown store with DrugLtWidget.
     */
    override val stateDefinition: GlanceStateDefinition<Preferences> = CooldownsStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            Content(context)
        }
    }

    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        // Adds nothing beyond the base class behaviour when the widget is removed.
        super.onDelete(context, glanceId)
    }

    @Composable
    fun Content(context: Context) {
        // Blocks composition until the suspend lookup finishes, since Content is not a suspend
        // function.
        val cooldown = runBlocking {
            cooldownFor(context)
        }

        OneCooldown {
            // TIME_LEFT is the only setting that separates this widget from DrugLtWidget.
            BaseCooldown(
                Cooldowns.DRUG,
                cooldown,
                format = CooldownFormat.TIME_LEFT
            )
        }
    }
}
