/*
 * Finds the address the launching intent asks the app to open, checking in a fixed order. First
 * comes the intent's data URI, then an event extra mapped through RedirectUrl and joined to the
 * server URL, then a raw URL extra. If none of these is present, it returns null.
 */
package com.lanvaria.tornv2301860.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.lanvaria.tornv2301860.enums.RedirectUrl
import com.lanvaria.tornv2301860.services.ServerService

class RedirectUtil {
    companion object {
        private const val TAG = "RedirectUtil"
        private const val URL = "URL"
        private const val EVENT = "event"

        fun extractRedirectUrl(activity: Activity): String? {
            val intent: Intent? = activity.intent
            if (intent != null) {
                val data: Uri? = intent.data
                if (data != null) {
                    val dataString = data.toString()
                    // Clearing the data makes a second call on the same intent skip it and fall
                    // back to the extras.
                    intent.data = null
                    return dataString
                } else {
                    val extras: Bundle? = intent.extras
                    extras?.let { bundle ->
                        bundle.getString(EVENT)?.let {
                            val serverService = ServerService(activity)
                            return serverService.getServerUrl() + RedirectUrl.findByType(it)
                        }

                        bundle.getString(URL)?.let {
                            return it
                        }
                    }
                }
            }
            return null
        }
    }
}
