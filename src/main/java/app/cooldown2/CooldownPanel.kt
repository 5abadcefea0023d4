package app.cooldown2

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.state.GlanceStateDefinition
import app.widget.CooldownsWidgetStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Any value other than this one selects the local-time layout in Content.
 */
const val VARIANT_TIME_LEFT = 0

const val VARIANT_LOCAL_TIME = 1

/**
 * Displays the cooldown timers for the user.
 */
class CooldownPanel(private val variant: Int) : GlanceAppWidget() {

    override val stateDefinition: GlanceStateDefinition<*> = CooldownsWidgetStore

    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        when (variant) {
            VARIANT_TIME_LEFT -> provideContent { Content(context) }
            else -> provideContent { Content(context) }
        }
    }

    @Composable
    fun Content(context: Context) {
        // Only VARIANT_TIME_LEFT picks the time-left layout; every other variant, including unknown
        // ones, falls through to the local-time layout.
        when (variant) {
            VARIANT_TIME_LEFT -> {
                // The loader is kept per context; the stored value is read synchronously while composing.
                val loadCooldown: suspend CoroutineScope.() -> Int = remember(context) { loadBoosterTimeLeft(context) }
                // remember keeps only the loader lambda; runBlocking runs it again on every
                // composition and holds composing until it returns.
                val cooldown = runBlocking(EmptyCoroutineContext, loadCooldown)
                CooldownTile { BoosterTimeLeftContent(cooldown) }
            }
            else -> {
                val loadCooldown: suspend CoroutineScope.() -> Int = remember(context) { loadBoosterLocalTime(context) }
                val cooldown = runBlocking(EmptyCoroutineContext, loadCooldown)
                CooldownTile { BoosterLocalTimeContent(cooldown) }
            }
        }
    }
}
