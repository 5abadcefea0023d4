/*
 * Handles the string result of a WebView script: anything other than "true" starts AuthUrlLoader
 * on the tab's lifecycle scope, unless the current URL contains an excluded pattern.
 */
package app.browser

import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class AccountRecoveryCallback(private val fragment: TornWebViewClient, private val webView: WebView) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // Null, "false" or any text other than a case-insensitive "true" counts as false here.
        if (!value.toBoolean()) {
            val patterns = listOf("account_recovery.php")
            val currentView = webView
            for (pattern in patterns) {
                if (currentView.url!!.contains(pattern)) {
                    return
                }
            }
            fragment.browserTab.lifecycleScope.launch { AuthUrlLoader(fragment).run() }
        }
    }
}
