package com.lanvaria.tornv2301860.widgets.consts

/**
 * The three cooldowns; the lower-cased name is part of the widget_cooldown_<type>_<level> icons.
 */
enum class Cooldowns {
    DRUG,
    MEDICAL,
    BOOSTER
}
