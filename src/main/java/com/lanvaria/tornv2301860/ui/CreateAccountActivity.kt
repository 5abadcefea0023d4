/*
 * Opens the account registration page in the in-app browser and appends the saved device token and
 * install referrer data as query parameters.
 */
package com.lanvaria.tornv2301860.ui

import android.os.Bundle
import app.core.TornUrls
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import io.sentry.Sentry
import java.io.UnsupportedEncodingException
import logging.AppLogger
import net.jalvovia.client.HttpSender

class CreateAccountActivity : TemporaryBrowserActivity() {
 
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val urlMap = hashMapOf<String, String>()
        val deviceToken = UserRepository(applicationContext).token
        val referrerData = SettingsRepository(applicationContext).settings.installReferrerData
        // Each parameter is added only when it has a value, so a null token or an empty referrer
        // is left out of the URL.
        if (deviceToken != null) {
            AppLogger.debug()
            urlMap["deviceToken"] = deviceToken
        }
        if (referrerData.isNotEmpty()) {
            urlMap["t"] = referrerData
        }
        var createAccountURL = "${TornUrls(applicationContext).baseUrl}register/"
        // If encoding throws, the failure is reported and the bare register URL is opened.
        try {
            createAccountURL += HttpSender.toQueryString(urlMap)
        } catch (e: UnsupportedEncodingException) {
            Sentry.captureException(e)
        }
        AppLogger.debug()
        initView(createAccountURL)
    }

    companion object
}
