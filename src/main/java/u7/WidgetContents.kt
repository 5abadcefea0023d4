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
fun DrugTimeLeftContent(cooldown: Int) = BaseCooldown(Cooldowns.DRUG, cooldown, CooldownFormat.TIME_LEFT)

@Composable
fun DrugLocalTimeContent(cooldown: Int) = BaseCooldown(Cooldowns.DRUG, cooldown, CooldownFormat.LOCAL_TIME)

@Composable
fun MedicalTimeLeftContent(cooldown: Int) = BaseCooldown(Cooldowns.MEDICAL, cooldown, CooldownFormat.TIME_LEFT)

@Composable
fun MedicalLocalTimeContent(cooldown: Int) = BaseCooldown(Cooldowns.MEDICAL, cooldown, CooldownFormat.LOCAL_TIME)
