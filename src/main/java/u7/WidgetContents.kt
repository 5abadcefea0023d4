package u7

import androidx.compose.runtime.Composable
import com.lanvaria.tornv2301860.widgets.consts.Cooldowns
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.BaseCooldown

/*
 * Cell contents of the single-cooldown hosts: TileHost (drug) and BannerHost (medical), each as
 * time left or local clock time.
 */

@Composable
fun ThemeWidgetContent(cooldown: Int) = BaseCooldown(Cooldowns.DRUG, cooldown, CooldownFormat.TIME_LEFT)

@Composable
fun ConfigWidgetContent(cooldown: Int) = BaseCooldown(Cooldowns.DRUG, cooldown, CooldownFormat.LOCAL_TIME)

@Composable
fun PrefsWidgetContent(cooldown: Int) = BaseCooldown(Cooldowns.MEDICAL, cooldown, CooldownFormat.TIME_LEFT)

@Composable
fun StatusWidgetContent(cooldown: Int) = BaseCooldown(Cooldowns.MEDICAL, cooldown, CooldownFormat.LOCAL_TIME)
