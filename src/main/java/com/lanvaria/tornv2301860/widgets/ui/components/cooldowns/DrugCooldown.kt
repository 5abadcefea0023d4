package com.lanvaria.tornv2301860.widgets.ui.components.cooldowns

import androidx.compose.runtime.Composable
import com.lanvaria.tornv2301860.widgets.consts.Cooldowns
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.BaseCooldown

@Composable
fun DrugCooldown(format: CooldownFormat, cooldown: Int) {
    // Same call shape as the other cooldowns. Only the type differs, which picks the drug icons.
    BaseCooldown(
        Cooldowns.DRUG,
        cooldown, format
    )
}
