package app.util2

import androidx.compose.runtime.Composable
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.OneCooldown

/**
 * The tile frame of the single-cooldown hosts.
 */
@Composable
fun WidgetContainer(content: @Composable () -> Unit) = OneCooldown(content)
