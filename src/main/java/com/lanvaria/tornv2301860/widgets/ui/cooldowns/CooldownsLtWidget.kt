/*
 * Renders a home-screen widget showing three cooldowns (drug, booster, medical) side by side in
 * one tappable row. Glance calls provideGlance, which hands Content to provideContent. Content
 * fetches the three values one after another, picks a dark or light gradient background from the
 * current theme, and then lays out three equal-width columns separated by dividers. Tapping
 * anywhere on the row opens GeneralActivity.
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
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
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

class CooldownsLtWidget : GlanceAppWidget() {
    /**
     * Glance reads this widget's Preferences-based state through CooldownsStateDefinition.
     */
    override val stateDefinition: GlanceStateDefinition<Preferences> = CooldownsStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            Content(context)
        }
    }

    /**
     * Only delegates to the base class; no widget-specific cleanup happens on removal.
     */
    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        super.onDelete(context, glanceId)
    }

    @Composable
    fun Content(context: Context) {

        Log.d("TAG", "doWork:CooldownsWidget")
        // runBlocking makes each fetch finish before the next one starts and before any layout is
        // built, so all three values exist when the row is composed; the order is drug, booster,
        // medical.
        val drugCooldown = runBlocking {
            fetchDrugCooldown(context)
        }
        val boosterCooldown = runBlocking {
            fetchBoosterCooldown(context)
        }
        val medicalCooldown = runBlocking {
            fetchMedicalCooldown(context)
        }

        // Get current theme
        val currentTheme = WidgetUtils.isDarkTheme(LocalContext.current)

        // Basic modifier
        var baseModifier: GlanceModifier = GlanceModifier
        // Apply theme
        baseModifier = if (currentTheme) {
            // The dark gradient is used when isDarkTheme returns true, otherwise the light one.
            baseModifier.background(ImageProvider(R.drawable.widget_cooldown_gradient_background_dark))
        } else {
            baseModifier.background(ImageProvider(R.drawable.widget_cooldown_gradient_background_light))
        }

        // One format value is shared by all three BaseCooldown calls so the columns display times
        // the same way.
        val localTime = CooldownFormat.LOCAL_TIME

        // The row is fixed at 60dp high and fills the width; then(baseModifier) appends the themed
        // background after the click action, so a tap anywhere launches GeneralActivity.
        Row(
            modifier = GlanceModifier
                .height(60.dp)
                .fillMaxWidth()
                .appWidgetBackground()
                .clickable(actionStartActivity(ComponentName(context, GeneralActivity::class.java)))
                .then(baseModifier),
        ) {
            // defaultWeight gives the three columns equal shares of the width left after the two
            // dividers.
            Column(
                modifier = GlanceModifier.defaultWeight(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                BaseCooldown(Cooldowns.DRUG, drugCooldown, localTime)
            }
            // One divider goes between each pair of columns, two in total.
            CooldownDivider()
            Column(
                modifier = GlanceModifier.defaultWeight(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                BaseCooldown(Cooldowns.BOOSTER, boosterCooldown, localTime)
            }
            CooldownDivider()
            Column(
                modifier = GlanceModifier.defaultWeight(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                BaseCooldown(Cooldowns.MEDICAL, medicalCooldown, localTime)
            }
        }
    }
}
