package com.lanvaria.tornv2301860.enums

/** The rows of the admin panel. */
enum class AdminPanelItems {
    SERVER,
    CLEAR_CACHE,
    TEST_MESSAGE_PUSH,
    TEST_EVENT_PUSH,
}
