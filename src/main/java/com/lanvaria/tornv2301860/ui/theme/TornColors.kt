/*
 * Holds the pair of theme colours that TornTheme hands down, plus a flat table of fixed ARGB
 * colours that components use directly. @Immutable lets Compose skip recomposing readers when an
 * equal pair is provided again.
 */
package com.lanvaria.tornv2301860.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The two colours TornTheme provides to its content, plus the app's named colours. The named values
 * are the packed colours of app/theme/TornColors.
 */
@Immutable
data class TornColors(val primary: Color, val secondary: Color) {
    companion object {
        val black = Color(0xFF000000)
        /**
         * black and Black would both compile to a JVM getter named getBlack; JvmName renames this
         * one's getter so both can exist. The capitalised alias simply returns the lower-case
         * value, and the later aliases follow the same pattern.
         */
        @get:JvmName("getBlackAlias")
        val Black: Color get() = black
        val white = Color(0xFFFFFFFF)
        @get:JvmName("getWhiteAlias")
        val White: Color get() = white
        val Gray46 = Color(0xFF464646)
        val grey = Color(0xFF999999)
        val grey_dark = Color(0xFF444444)
        @get:JvmName("getGrey_darkAlias")
        val Grey_dark: Color get() = grey_dark
        val grey_dark_0 = Color(0xFF666666)
        /**
         * This is the only entry with partial alpha: 0xB3 is 179 of 255, about 70% opaque, over
         * the same grey as grey_dark_0.
         */
        val grey_dark_0d7 = Color(0xB3666666)
        val grey_dark_2 = Color(0xFF333333)
        val grey_dark_3 = Color(0xFF2E2E2E)
        @get:JvmName("getGrey_dark_3Alias")
        val Grey_dark_3: Color get() = grey_dark_3
        val grey_dark_6 = Color(0xFF6A6A6A)
        val grey_dark_9 = Color(0xFF707070)
        @get:JvmName("getGrey_dark_9Alias")
        val Grey_dark_9: Color get() = grey_dark_9
        val grey_dark_10 = Color(0xFF171717)
        val grey_dark_12 = Color(0xFF222222)
        val grey_light = Color(0xFFCCCCCC)
        val grey_light_2 = Color(0xFFB3B3B3)
        @get:JvmName("getGrey_light_2Alias")
        val Grey_light_2: Color get() = grey_light_2
        val grey_light_3 = Color(0xFFA1A1A1)
        val grey_ultra_light = Color(0xFFF2F2F2)
        val colorAccent = Color(0xFF85B200)
        @get:JvmName("getColorAccentAlias")
        val ColorAccent: Color get() = colorAccent
        /**
         * green holds the same value as colorAccent, but the two are separate vals, so changing
         * one leaves the other as it is.
         */
        val green = Color(0xFF85B200)
        val green_light = Color(0xFF8BC34B)
        val red = Color(0xFFCC332A)
        val fireOrange = Color(0xFFD96B00)
        val blue_link = Color(0xFF006699)
        val toolbar_active_item = Color(0xFFF2F2F2)
        val toolbar_inactive_item = Color(0xFFAAAAAA)
        val toolbarIconDivider = Color(0xFF444444)
    }
}
