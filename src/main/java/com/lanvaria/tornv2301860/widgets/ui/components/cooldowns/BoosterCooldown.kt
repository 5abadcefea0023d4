package com.lanvaria.tornv2301860.widgets.ui.components.cooldowns

import androidx.compose.runtime.Composable
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.BaseCooldown

/**
 * Both drawables and the cooldown go to BaseCooldown positionally, so the argument order must
 * match its parameters.
 */
@Composable
fun BoosterCooldown(format: CooldownFormat, cooldown: Int) {
    BaseCooldown(
        R.drawable.widget_cooldown_booster_active,
        R.drawable.widget_cooldown_booster_inactive,
        cooldown, format
    )
}
