package com.lanvaria.tornv2301860.enums

/**
 * The game page that belongs to a push's event type (path on the game server). Only the pages that
 * the app's code names elsewhere are known; every other type leads to the home page.
 */
enum class RedirectUrl(val type: String, val path: String) {
    MESSAGE("message", "messages.php"),
    EVENT("event", "events.php"),
    ENERGY("energy", "gym.php"),
    HOME("home", "index.php");

    companion object {
        @JvmStatic
        fun findByType(type: String?): String =
            (entries.firstOrNull { it.type.equals(type, ignoreCase = true) } ?: HOME).path
    }
}
