/*
 * String names for the deep-link kinds handled.
 */
package com.lanvaria.tornv2301860.consts

object DeepLink {
    const val PASSWORD_RESET = "passwordReset"
    const val CLICK_LINK = "click-link"
    const val REGISTER = "register"
    const val UNSUBSCRIBE = "unsubscribe"
}
