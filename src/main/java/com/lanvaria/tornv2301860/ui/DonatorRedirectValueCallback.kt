/*
 * Runs once the donator script has been evaluated. It ignores the script's result and loads
 * ServerService's donatorDoneUrl in the primary tab.
 */
package com.lanvaria.tornv2301860.ui

import android.content.Context
import android.webkit.ValueCallback
import com.lanvaria.tornv2301860.services.ServerService

internal class DonatorRedirectValueCallback(private val receiver: DonatorRedirectReceiver, private val context: Context) : ValueCallback<String?> {
    override fun onReceiveValue(s: String?) {
        val serverService = ServerService(context)
        receiver.activity!!.primaryTabFragment!!.loadUrl(serverService.donatorDoneUrl)
    }
}
