/*
 * Renders a home-screen Glance widget with three cooldown values (drug, booster and medical) in
 * one 60dp row that opens GeneralActivity when tapped. The constructor's kind decides whether the
 * values are read as local times or as time left, and the matching CooldownFormat is passed to
 * CooldownRow. provideGlance hands rendering to Content. Content logs an event, blocks while it
 * reads the three values, picks a light or dark background and lays out the Column. Glance state
 * for every instance is declared through CooldownsWidgetStore.
 */
package app.cooldown2

import android.content.ComponentName
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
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
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import logging.AppLoggerHolder
import androidx.glance.layout.Column
import app.widget.CooldownsWidgetStore
import app.widget3.WidgetHelper
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.EmptyCoroutineContext

/**
 * kind is fixed at construction: 0 selects the time-left layout, and any other value, positive or
 * negative, selects local time.
 */
class CooldownWidget(
    private val kind: Int
) : GlanceAppWidget() {

    /**
     * Glance uses CooldownsWidgetStore as the state definition for every instance of this widget,
     * whatever its kind.
     */
    override val stateDefinition =
        CooldownsWidgetStore

    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        // Nothing to clean up when the widget is removed.
    }

    /**
     * Content repeats the kind check itself, so either branch ends in the same layout choice,
     * decided only by kind.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        if (kind != 0) {
            provideContent {
                Content(context)
            }
        } else {
            provideContent {
                Content(context)
            }
        }
    }

    /**
     * The data reads run synchronously inside composition, so a slow reader delays the whole
     * widget update.
     */
    @Composable
    fun Content(
        context: Context
    ) {

        // A non-zero kind shows times as CooldownFormat.LOCAL_TIME from the loadRow*LocalTime
        // readers; kind 0 falls through to CooldownFormat.TIME_LEFT from the loadRow*TimeLeft ones.
        if (kind != 0) {
            // An event is logged on every composition of this branch, before any value is read.
            AppLoggerHolder.getInstance().logEvent()

            // The remembered value is the block built by loadRowBoosterLocalTime, not its result.
            // runBlocking runs that block again on every composition and holds composition until
            // it returns, then a missing value reads as 0.
            val boosterCooldown = runBlocking(
                EmptyCoroutineContext,
                remember(context) { loadRowBoosterLocalTime(context) }
            ) ?: 0

            // Reads run in turn, booster then drug then medical, so composition waits for the sum
            // of all three.
            val drugCooldown = runBlocking(
                EmptyCoroutineContext,
                remember(context) { loadRowDrugLocalTime(context) }
            ) ?: 0

            val medicalCooldown = runBlocking(
                EmptyCoroutineContext,
                remember(context) { loadRowMedicalLocalTime(context) }
            ) ?: 0

            // Dark mode is checked against LocalContext.current, not the context parameter. True
            // picks flying_blue and false picks flying, and both are stretched with FillBounds to
            // fill the row.
            val backgroundModifier = if (
                WidgetHelper.isDarkMode(
                    LocalContext.current
                )
            ) {
                GlanceModifier.background(
                    ImageProvider(R.drawable.flying_blue),
                    contentScale = ContentScale.FillBounds
                )
            } else {
                GlanceModifier.background(
                    ImageProvider(R.drawable.flying),
                    contentScale = ContentScale.FillBounds
                )
            }

            // Modifier order is a fixed 60dp height and full width, then the widget-background
            // marker, then a tap that launches GeneralActivity through an explicit ComponentName,
            // and last the chosen image background.
            Column(
                modifier = GlanceModifier
                    .height(60.dp)
                    .fillMaxWidth()
                    .appWidgetBackground()
                    .clickable(
                        actionStartActivity(
                            ComponentName(context, GeneralActivity::class.java)
                        )
                    )
                    .then(backgroundModifier),

                content = {
                    CooldownRow(
                        drug = drugCooldown,
                        booster = boosterCooldown,
                        medical = medicalCooldown,
                        format = CooldownFormat.LOCAL_TIME
                    )
                }
            )

            // The early return keeps the time-left code below from composing a second Column under
            // the first.
            return
        }

        // Kind 0 path, with the same reads and layout as above but using the loadRow*TimeLeft
        // readers.
        AppLoggerHolder.getInstance().logEvent()

        // A missing time-left value reads as 0, as on the local-time path.
        val boosterCooldown = runBlocking(
            EmptyCoroutineContext,
            remember(context) { loadRowBoosterTimeLeft(context) }
        ) ?: 0

        val drugCooldown = runBlocking(
            EmptyCoroutineContext,
            remember(context) { loadRowDrugTimeLeft(context) }
        ) ?: 0

        val medicalCooldown = runBlocking(
            EmptyCoroutineContext,
            remember(context) { loadRowMedicalTimeLeft(context) }
        ) ?: 0

        val backgroundModifier = if (
            WidgetHelper.isDarkMode(
                LocalContext.current
            )
        ) {
            GlanceModifier.background(
                ImageProvider(R.drawable.flying_blue),
                contentScale = ContentScale.FillBounds
            )
        } else {
            GlanceModifier.background(
                ImageProvider(R.drawable.flying),
                contentScale = ContentScale.FillBounds
            )
        }

        // Same modifiers as the local-time Column; only the values and the format differ, so a
        // layout change has to be made in both places.
        Column(
            modifier = GlanceModifier
                .height(60.dp)
                .fillMaxWidth()
                .appWidgetBackground()
                .clickable(
                    actionStartActivity(
                        ComponentName(context, GeneralActivity::class.java)
                    )
                )
                .then(backgroundModifier),

            content = {
                CooldownRow(
                    drug = drugCooldown,
                    booster = boosterCooldown,
                    medical = medicalCooldown,
                    format = CooldownFormat.TIME_LEFT
                )
            }
        )
    }
}
