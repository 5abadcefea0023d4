package com.lanvaria.tornv2301860.widgets.data

/**
 * How a cooldown widget shows its value: the time left, or the local clock time it ends.
 */
enum class CooldownFormat {
    TIME_LEFT,
    LOCAL_TIME
}
