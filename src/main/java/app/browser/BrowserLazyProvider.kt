/*
 * Builds, on demand, one of two objects for a browser tab fragment. Kind 0 creates a
 * ScrollAwareWebView that fills its parent, or returns null after logging and reporting to Sentry
 * if creation throws. Any other kind returns the browserViewModel of the hosting activity, which
 * must be a GeneralActivity.
 */
package app.browser

import android.view.ViewGroup
import android.widget.RelativeLayout
import app.logging.AppLogger
import com.lanvaria.tornv2301860.ui.GeneralActivity
import io.sentry.Sentry

internal class BrowserLazyProvider(private val fragment: BrowserTabFragment, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            var result: ScrollAwareWebView? = null
            try {
                // requireContext throws when the fragment is not attached, and the catch below
                // then yields null.
                val webView = ScrollAwareWebView(fragment.requireContext())
                webView.layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                result = webView
            } catch (e: Exception) {
                AppLogger.error()
                Sentry.captureException(e)
            }
            result
        }
        else -> {
            AppLogger.debug()
            (fragment.activity as GeneralActivity).browserViewModel
        }
    }
}
