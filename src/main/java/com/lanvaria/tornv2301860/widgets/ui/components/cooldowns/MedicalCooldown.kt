package com.lanvaria.tornv2301860.widgets.ui.components.cooldowns

import androidx.compose.runtime.Composable
import com.lanvaria.tornv2301860.widgets.consts.Cooldowns
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.BaseCooldown

@Composable
fun MedicalCooldown(format: CooldownFormat, cooldown: Int) {
    // The medical type picks the medical icons for each cooldown level.
    BaseCooldown(
        Cooldowns.MEDICAL,
        cooldown, format
    )
}
