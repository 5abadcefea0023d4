package com.lanvaria.tornv2301860.widgets.ui.components.cooldowns

import androidx.compose.runtime.Composable
import com.lanvaria.tornv2301860.widgets.consts.Cooldowns
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.BaseCooldown

/**
 * The cooldown type and the cooldown go to BaseCooldown positionally, so the argument order must
 * match its parameters.
 */
@Composable
fun BoosterCooldown(format: CooldownFormat, cooldown: Int) {
    BaseCooldown(
        Cooldowns.BOOSTER,
        cooldown, format
    )
}
