/*
 * Constants naming a login result, its success value and a captcha flag.
 */
package com.lanvaria.tornv2301860.consts

object Login {
    const val RESULT = "result"
    const val SUCCESS = "success"
    const val CAPTCHA_REQUIRED = "isCaptchaRequired"
}
