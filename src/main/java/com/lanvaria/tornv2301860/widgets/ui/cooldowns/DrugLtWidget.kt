/*
 * Builds a home-screen Glance widget for the drug cooldown. provideGlance passes control to
 * Content, which reads the value through cooldownFor and shows it as one BaseCooldown inside
 * OneCooldown. The time is shown in the LOCAL_TIME format.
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

class DrugLtWidget : GlanceAppWidget() {
    /**
     * Uses the same preferences-backed cooldown state as DrugWidget, so both widgets read one
     * store.
     */
    override val stateDefinition: GlanceStateDefinition<Preferences> = CooldownsStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            Content(context)
        }
    }

    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        // Only hands off to the base class; this widget does no cleanup of its own.
        super.onDelete(context, glanceId)
    }

    @Composable
    fun Content(context: Context) {
        // runBlocking holds composition until the suspend lookup returns, because a composable
        // cannot call a suspend function directly.
        val cooldown = runBlocking {
            cooldownFor(context)
        }

        OneCooldown {
            // LOCAL_TIME is the only setting that sets this widget apart from DrugWidget.
            BaseCooldown(
                Cooldowns.DRUG,
                cooldown,
                format = CooldownFormat.LOCAL_TIME
            )
        }
    }
}
