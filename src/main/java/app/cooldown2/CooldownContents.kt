package app.cooldown2

import android.content.Context
import androidx.compose.runtime.Composable
import com.lanvaria.tornv2301860.widgets.consts.Cooldowns
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import com.lanvaria.tornv2301860.widgets.ui.components.elements.CooldownDivider
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.BaseCooldown
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.OneCooldown
import kotlinx.coroutines.CoroutineScope

/*
 * The pieces the cooldown hosts compose, drawn with the widget components (BaseCooldown in a
 * OneCooldown tile, CooldownDivider between the cells of a row).
 */

typealias CooldownType = Cooldowns

/**
 * Booster cooldown of CooldownPanel(0), time left.
 */
fun loadBoosterTimeLeft(context: Context): suspend CoroutineScope.() -> Int = { BoosterTimeLeftLoader(context).load() }

/**
 * Booster cooldown of CooldownPanel(1), local clock time.
 */
fun loadBoosterLocalTime(context: Context): suspend CoroutineScope.() -> Int = { BoosterLocalTimeLoader(context).load() }

@Composable
fun CooldownTile(content: @Composable () -> Unit) = OneCooldown(content)

@Composable
fun BoosterTimeLeftContent(cooldown: Int) = BaseCooldown(Cooldowns.BOOSTER, cooldown, CooldownFormat.TIME_LEFT)

@Composable
fun BoosterLocalTimeContent(cooldown: Int) = BaseCooldown(Cooldowns.BOOSTER, cooldown, CooldownFormat.LOCAL_TIME)

@Composable
fun CooldownItem(type: CooldownType, cooldown: Int, format: CooldownFormat) = BaseCooldown(type, cooldown, format)

@Composable
fun CooldownSeparator() = CooldownDivider()
