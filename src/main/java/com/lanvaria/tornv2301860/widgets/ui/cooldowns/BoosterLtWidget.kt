/*
 * Glance app widget that shows a single booster cooldown, formatted as local time inside a
 * one-cooldown layout. provideGlance hands composition to Content, which blocks on the cooldowns
 * preferences store to get the stored value before drawing. Deleting the widget also calls
 * CooldownUpdateWorker.cancel.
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

class BoosterLtWidget: GlanceAppWidget() {

    /**
     * The same state definition that Content queries directly for its data store.
     */
    override val stateDefinition: GlanceStateDefinition<Preferences> = CooldownsStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            Content(context)
        }
    }

    override suspend fun onDelete(
        context: Context,
        glanceId: GlanceId
    ) {
        super.onDelete(context, glanceId)
        // Runs after the superclass cleanup and takes only the context, not this glanceId.
        CooldownUpdateWorker.cancel(context)
    }

    @Composable
    fun Content(context: Context) {
        // Reads the stored booster cooldown synchronously, defaulting to 0
        val cooldown = runBlocking {
            val dataStore = CooldownsStateDefinition.getDataStore(context, fileKey = "")

            // first() takes the current snapshot only rather than collecting later updates.
            dataStore.data
                .map { preferences -> preferences[CooldownsStateDefinition.BOOSTER_KEY] ?: 0}
                .first()
        }

        OneCooldown {
            // A missing key arrives here as 0 and is passed through unchanged.
            BoosterCooldown(
                CooldownFormat.LOCAL_TIME,
                cooldown
            )
        }
    }
}
