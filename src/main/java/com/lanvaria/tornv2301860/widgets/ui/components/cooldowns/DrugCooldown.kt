package com.lanvaria.tornv2301860.widgets.ui.components.cooldowns

import androidx.compose.runtime.Composable
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import com.lanvaria.tornv2301860.widgets.ui.components.layouts.BaseCooldown

@Composable
fun DrugCooldown(format: CooldownFormat, cooldown: Int) {
    // Same call shape as the other cooldowns. Only the drug drawable pair differs, passed active
    // first, then inactive.
    BaseCooldown(
        R.drawable.widget_cooldown_drug_active,
        R.drawable.widget_cooldown_drug_inactive,
        cooldown, format
    )
}
