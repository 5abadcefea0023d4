/*
 * Shows the medical cooldown on a home-screen widget as a local clock time. provideGlance gives
 * Glance a composition that calls Content. Content loads the cooldown with a blocking read and
 * hands it to BaseCooldown inside the OneCooldown layout. The widget's Preferences state comes
 * from CooldownsStateDefinition, which MedicalWidget also uses.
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

class MedicalLtWidget : GlanceAppWidget() {

    /**
     * The load sits in the composable body, so it runs again on every recomposition.
     */
    @Composable
    fun Content(context: Context) {
        // Reads the stored cooldown synchronously during composition
        val cooldown = runBlocking { loadCooldown(context) }
        OneCooldown {
            // LOCAL_TIME is the only difference from MedicalWidget, which passes TIME_LEFT for the
            // same Cooldowns.MEDICAL entry.
            BaseCooldown(Cooldowns.MEDICAL, cooldown, CooldownFormat.LOCAL_TIME)
        }
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { Content(context) }
    }

    /**
     * This only calls the base class and adds no cleanup of its own.
     */
    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        super.onDelete(context, glanceId)
    }

    /**
     * The same CooldownsStateDefinition object is used by MedicalWidget, so both widgets read one
     * Preferences store.
     */
    override val stateDefinition: GlanceStateDefinition<Preferences> = CooldownsStateDefinition
}
