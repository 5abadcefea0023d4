package com.lanvaria.tornv2301860.model

/** What GeneralViewModel tells the app screen to do. */
enum class GeneralActivityEvents {
    NONE,
    REDIRECT,
    NOTIFICATION,
    LOGOUT,
    LOGOUT_WITHOUT_CONFIRMATION,
    NOTIFICATION_SETTINGS_UPDATE,
}
