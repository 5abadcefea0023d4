/*
 * Renders a Jetpack Glance home-screen widget showing drug, booster and medical cooldowns side by
 * side. Each time Content is composed, it fetches the three values one after another, blocking on
 * each. It then lays them out in a 60dp row of three equal columns with dividers between them. The
 * background follows the dark or light theme, and tapping the row opens GeneralActivity.
 */
package com.lanvaria.tornv2301860.widgets.ui.cooldowns

import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.action.actionStartActivity
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.state.GlanceStateDefinition
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.widgets.consts.Cooldowns
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import com.lanvaria.tornv2301860.widgets.stateDefinition.CooldownsStateDefinition
import com.lanvaria.tornv2301860.widgets.ui.components.elements.CooldownDivider
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.BaseCooldown
import com.lanvaria.tornv2301860.widgets.utils.WidgetUtils
import kotlinx.coroutines.runBlocking

class CooldownsWidget : GlanceAppWidget() {
    /**
     * Glance keeps this widget's Preferences state through CooldownsStateDefinition, so state
     * updates for the widget go through that definition.
     */
    override val stateDefinition: GlanceStateDefinition<Preferences> = CooldownsStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            Content(context)
        }
    }

    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        super.onDelete(context, glanceId)
    }

    @Composable
    fun Content(context: Context) {

        Log.d("TAG", "doWork:CooldownsWidget")
        // Each runBlocking returns only when its fetch finishes, and the three run in sequence on
        // the composing thread, so the slowest fetch holds up the whole layout.
        val drug = runBlocking {
            fetchDrugCooldown(context)
        }
        val booster = runBlocking {
            fetchBoosterCooldown(context)
        }
        val medical = runBlocking {
            fetchMedicalCooldown(context)
        }

        val ctx = LocalContext.current
        // WidgetUtils.isDarkTheme is checked on the composition's context to choose between the
        // dark and light gradient drawables.
        val backgroundModifier = if (WidgetUtils.isDarkTheme(ctx)) {
            GlanceModifier.background(ImageProvider(R.drawable.widget_cooldown_gradient_background_dark))
        } else {
            GlanceModifier.background(ImageProvider(R.drawable.widget_cooldown_gradient_background_light))
        }

        // One format is shared by all three cells, so every cooldown is shown as time left.
        val cooldownFormat: CooldownFormat = CooldownFormat.TIME_LEFT

        // appWidgetBackground marks this row as the widget background, and the click action opens
        // GeneralActivity from any point on the row.
        Row(
            modifier = GlanceModifier
                .height(60.dp)
                .fillMaxWidth()
                .appWidgetBackground()
                .clickable(actionStartActivity(ComponentName(context, GeneralActivity::class.java)))
                .then(backgroundModifier)
        ) {
            // Each of the three columns has defaultWeight, so they split the width left after the
            // two dividers equally.
            Column(
                modifier = GlanceModifier.defaultWeight(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                BaseCooldown(Cooldowns.DRUG, drug, cooldownFormat)
            }
            CooldownDivider()
            Column(
                modifier = GlanceModifier.defaultWeight(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                BaseCooldown(Cooldowns.BOOSTER, booster, cooldownFormat)
            }
            CooldownDivider()
            Column(
                modifier = GlanceModifier.defaultWeight(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                BaseCooldown(Cooldowns.MEDICAL, medical, cooldownFormat)
            }
        }
    }
}
