package com.lanvaria.tornv2301860.widgets.ui.components.cooldowns

import androidx.compose.runtime.Composable
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.BaseCooldown

@Composable
fun MedicalCooldown(format: CooldownFormat, cooldown: Int) {
    // The medical drawable pair goes active first, inactive second. Swapping them would swap which
    // image BaseCooldown receives for each state.
    BaseCooldown(
        R.drawable.widget_cooldown_medical_active,
        R.drawable.widget_cooldown_medical_inactive,
        cooldown, format
    )
}
