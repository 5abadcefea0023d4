package com.lanvaria.tornv2301860.enums

/** What the app screen's bottom sheet shows. */
enum class BottomModalSheetState {
    NONE,
    DONATOR,
    SAMSUNG,
    ADMIN,
}
