/*
 * On a broadcast, runs the script from the "script" extra in the primary tab's WebView.
 * DonatorRedirectValueCallback then redirects that same tab.
 */
package com.lanvaria.tornv2301860.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DonatorRedirectReceiver(val activity: AppActivity?) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val script = intent.getStringExtra("script")
        val tabFragment = activity!!.primaryTabFragment
        tabFragment!!.webView!!.evaluateJavascript(script!!, DonatorRedirectValueCallback(this, context))
    }
}
