package com.lanvaria.tornv2301860.consts

import app.core.TornUrls

/**
 * Pages the browser history does not keep: the app's own backend page.
 */
object URLs {
    @JvmField
    val forbiddenUrls: Array<String> = arrayOf(TornUrls.MOBILE_PAGE)
}
