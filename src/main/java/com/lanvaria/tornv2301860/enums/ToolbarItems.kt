package com.lanvaria.tornv2301860.enums

/** The buttons of the browser toolbar, in the order they are drawn. */
enum class ToolbarItems {
    BACK,
    FORWARD,
    URL_MANAGER,
    CLOSE_TAB,
    VOTING,
    NOTIFICATION_SOUND,
    SETTINGS,
}
