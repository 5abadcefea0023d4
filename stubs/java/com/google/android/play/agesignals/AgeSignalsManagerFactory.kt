/*
 * Stand-in for the factory of Play's age signals (age-signals, which needs Google Play; the library's
 * own factory is left out of the build): it hands out the library's own FakeAgeSignalsManager, one for
 * the device, answering every check with the signals of the device's account from age-signals.json
 * beside it: the verification status (numbered as AgeSignalsVerificationStatus numbers it) and the
 * lower age. As shipped, the account is a verified adult. A test answers otherwise through the fake's
 * own setNextAgeSignalsResult.
 */
package com.google.android.play.agesignals

import android.content.Context
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager
import org.json.JSONObject

object AgeSignalsManagerFactory {
    private var manager: FakeAgeSignalsManager? = null

    @JvmStatic
    fun create(context: Context): AgeSignalsManager = manager ?: FakeAgeSignalsManager().also { fake ->
        val account = JSONObject(AgeSignalsManagerFactory::class.java.getResourceAsStream("age-signals.json")!!.reader().readText())
        fake.setNextAgeSignalsResult(
            AgeSignalsResult.builder().setUserStatus(account.getInt("userStatus")).setAgeLower(account.getInt("ageLower")).build()
        )
        manager = fake
    }
}
