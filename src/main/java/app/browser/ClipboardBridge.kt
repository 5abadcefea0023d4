/*
 * Gives page JavaScript a method that copies text to the system clipboard under the label "TORN".
 * It only copies when the tab's current URL has a host of torn.com or one of its subdomains.
 */
package app.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.webkit.JavascriptInterface

class ClipboardBridge(private val fragment: BrowserTabFragment) {
    @JavascriptInterface
    fun copyToClipboard(text: String) {
        val tabFragment = fragment
        val host = Uri.parse(tabFragment.url).host
        if (host != null) {
            if (host == "torn.com" || host.endsWith(".torn.com", false)) {
                val cm = tabFragment.requireContext().getSystemService("clipboard") as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("TORN", text))
            }
        }
    }
}
