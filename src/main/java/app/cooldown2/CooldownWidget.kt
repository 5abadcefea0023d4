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
import app.logging.AppLoggerHolder
import app.util2.AppUtils
import app.widget.CooldownsWidgetStore
import app.widget3.WidgetHelper
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.EmptyCoroutineContext

/**
 * kind is fixed per instance and selects both the display format and which settings are read.
 */
class CooldownWidget(
    private val kind: Int
) : GlanceAppWidget() {

    override val stateDefinition =
        CooldownsWidgetStore.getInstance()

    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        // Nothing to clean up when the widget is removed.
    }

    /**
     * Both kinds compose the same Content, which branches on kind itself.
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

    @Composable
    fun Content(
        context: Context
    ) {

        // A non-zero kind shows times as CooldownFormat.LOCAL_TIME from settings steps 1 to 3;
        // kind 0 falls through to CooldownFormat.TIME_LEFT from steps 4 to 6.
        if (kind != 0) {
            AppLoggerHolder.getInstance().logEvent()

            // The remembered value is the block built by SettingsLoadStep2, not its result.
            // runBlocking runs that block again on every composition and holds composition until
            // it returns, then the value is truncated to Int.
            val happyStartTime = runBlocking(
                EmptyCoroutineContext,
                remember(context) { SettingsLoadStep2(context) }
            ).toInt()

            val unhappyStartTime = runBlocking(
                EmptyCoroutineContext,
                remember(context) { SettingsLoadStep1(context) }
            ).toInt()

            val endTime = runBlocking(
                EmptyCoroutineContext,
                remember(context) { SettingsLoadStep3(context) }
            ).toInt()

            // Dark mode is checked against the composition's LocalContext, not the context
            // parameter, and only swaps the background drawable.
            val pictureSource = if (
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

            // Tapping anywhere in the 60 dp full-width row opens GeneralActivity.
            AppUtils.ColumnWithAlignment(
                modifier = GlanceModifier
                    .height(60.dp)
                    .fillMaxWidth()
                    .appWidgetBackground()
                    .clickable(
                        actionStartActivity(
                            ComponentName(context, GeneralActivity::class.java)
                        )
                    )
                    .then(pictureSource),

                content = {
                    CooldownRow(
                        travelTime = happyStartTime,
                        cooldownFormat = CooldownFormat.LOCAL_TIME,
                        happyTravelTime = unhappyStartTime,
                        endTime
                    )
                }
            )

            // Without this return, a non-zero kind would also emit the TIME_LEFT layout below.
            return
        }

        AppLoggerHolder.getInstance().logEvent()

        // This is the same blocking read as above, for the TIME_LEFT settings.
        val happyStartTime = runBlocking(
            EmptyCoroutineContext,
            remember(context) { SettingsLoadStep5(context) }
        ).toInt()

        val unhappyStartTime = runBlocking(
            EmptyCoroutineContext,
            remember(context) { SettingsLoadStep4(context) }
        ).toInt()

        val endTime = runBlocking(
            EmptyCoroutineContext,
            remember(context) { SettingsLoadStep6(context) }
        ).toInt()

        val pictureSource = if (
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

        AppUtils.ColumnWithAlignment(
            modifier = GlanceModifier
                .height(60.dp)
                .fillMaxWidth()
                .appWidgetBackground()
                .clickable(
                    actionStartActivity(
                        ComponentName(context, GeneralActivity::class.java)
                    )
                )
                .then(pictureSource),

            content = {
                CooldownRow(
                    travelTime = happyStartTime,
                    cooldownFormat = CooldownFormat.TIME_LEFT,
                    happyTravelTime = unhappyStartTime,
                    endTime
                )
            }
        )
    }
}
