/*
 * Stand-in for the reCAPTCHA check of Play services' SafetyNet (play-services-safetynet, which needs
 * Google Play; left out of the build): only what the app calls. The check passes at once and answers
 * a token issued for the site key ("<site key>:<random part>"); the game-server stand-in accepts a
 * token issued for its own site key.
 */
package com.google.android.gms.safetynet

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object SafetyNet {
    @JvmStatic
    fun getClient(context: Context) = SafetyNetClient()
}

class SafetyNetClient internal constructor() {
    fun verifyWithRecaptcha(siteKey: String): Task<SafetyNetApi.RecaptchaTokenResponse> {
        require(siteKey.isNotEmpty()) { "Null or empty site key in verifyWithRecaptcha" }
        return Tasks.forResult(SafetyNetApi.RecaptchaTokenResponse("$siteKey:${UUID.randomUUID()}"))
    }
}

interface SafetyNetApi {
    class RecaptchaTokenResponse internal constructor(val tokenResult: String)
}
