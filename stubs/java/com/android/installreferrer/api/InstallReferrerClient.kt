/*
 * Stand-in for the Play Install Referrer client (com.android.installreferrer, which asks Google Play;
 * left out of the build): only what the app calls. It connects at once and answers the referrer of
 * this install from install-referrer.json beside it.
 */
package com.android.installreferrer.api

import android.content.Context
import org.json.JSONObject

class InstallReferrerClient private constructor() {
    object InstallReferrerResponse {
        const val OK = 0
    }

    class Builder internal constructor() {
        fun build() = InstallReferrerClient()
    }

    fun startConnection(listener: InstallReferrerStateListener) = listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK)

    fun endConnection() {}

    val installReferrer: ReferrerDetails
        get() = ReferrerDetails(
            JSONObject(InstallReferrerClient::class.java.getResourceAsStream("install-referrer.json")!!.reader().readText())
                .getString("installReferrer")
        )

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails internal constructor(val installReferrer: String)
