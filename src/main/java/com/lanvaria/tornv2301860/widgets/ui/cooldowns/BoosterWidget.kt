/*
 * Renders an app widget showing one booster cooldown. Glance calls provideGlance, which composes
 * Content; Content reads the booster value from the cooldowns preferences store and passes it to
 * BoosterCooldown inside a one-item layout. Deleting the widget also cancels the cooldown update
 * worker.
 */
package com.lanvaria.tornv2301860.widgets.ui.cooldowns

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.state.GlanceStateDefinition
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import com.lanvaria.tornv2301860.widgets.stateDefinition.CooldownsStateDefinition
import com.lanvaria.tornv2301860.widgets.ui.components.cooldowns.BoosterCooldown
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.OneCooldown
import com.lanvaria.tornv2301860.widgets.workers.CooldownUpdateWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

class BoosterWidget : GlanceAppWidget() {
    /**
     * Ties this widget's Glance state to the same preferences definition that Content reads from.
     */
    override val stateDefinition: GlanceStateDefinition<Preferences> = CooldownsStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) =
            provideContent {
                Content(context)
            }

    override suspend fun onDelete(
            context: Context,
            glanceId: GlanceId
    ) {
        super.onDelete(context, glanceId)
        // Cancels the cooldown update work after the base class has handled the deletion.
        CooldownUpdateWorker.cancel(context)
    }

    @Composable
    fun Content(context: Context) {
        // Stored booster cooldown, 0 when none is saved
        val booster =
                runBlocking {
                    // Blocks until the store emits once and keeps only that snapshot, so the value
                    // is not observed as state.
                    CooldownsStateDefinition.getDataStore(context, "")
                            .data
                            .map { it[CooldownsStateDefinition.BOOSTER_KEY] ?: 0 }
                            .first()
                }

        OneCooldown {
            BoosterCooldown(CooldownFormat.TIME_LEFT, booster)
        }
    }
}
