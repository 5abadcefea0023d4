/*
 * Opens the url manager dialog for the current tab's page, or falls back when it can't. A
 * forbidden url is ignored while a manager is already open, and a domain outside the server url
 * only copies the current url. Otherwise the dialog is primed with the path from getUriFromUrl and
 * wired to the new-tab and go listeners. isUrlManagerActive is set after showing and is cleared by
 * UrlManagerDismissListener.
 */
package com.lanvaria.tornv2301860.ui

import android.view.View
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.ui.views.UrlManagerDialogBuilder
import com.lanvaria.tornv2301860.utils.BrowserUtils
import com.lanvaria.tornv2301860.utils.Utils
import io.sentry.Sentry
import java.net.URISyntaxException

internal class OpenUrlManagerClickListener(val activity: AppActivity?) : View.OnClickListener {
    override fun onClick(v: View) {
        val tabFragment = activity!!.currentTabFragment
        val webView = tabFragment!!.webView
        val url = webView!!.url
        try {
            val domain = BrowserUtils.getDomainName(url)
            val forbidden = activity.browserUtils!!.isForbiddenUrl(url)
            // Both conditions must hold to bail out, so a forbidden url still opens the dialog
            // when no manager is active.
            if (forbidden && activity.isUrlManagerActive) {
                return
            }
            val serverService = ServerService(activity.applicationContext)
            val serverUrl = serverService.serverUrl
            // contains is a substring test, so any domain text found inside serverUrl passes.
            if (!serverUrl.contains(domain)) {
                activity.copyCurrentTabUrl()
                return
            }
            val urlManagerDialogBuilder = UrlManagerDialogBuilder(activity, domain)
            var serviceUrl: String? = null
            if (url != null) {
                serviceUrl = activity.browserUtils.getUriFromUrl(url)
            }
            // A bare scheme prefix leaves no path to edit
            if (serviceUrl == "https://" || serviceUrl == "http://" || serviceUrl == "https://www." || serviceUrl == "http://www.") {
                serviceUrl = ""
            }
            urlManagerDialogBuilder.setInitialUrl(serviceUrl)
            urlManagerDialogBuilder.setOnOpenInNewTabListener(OpenInNewTabClickListener(this, serverService, urlManagerDialogBuilder))
            urlManagerDialogBuilder.setOnGoToUrlListener(GoToUrlClickListener(this, serverService, urlManagerDialogBuilder))
            urlManagerDialogBuilder.show()
            activity.isUrlManagerActive = true
            urlManagerDialogBuilder.setOnDismissListener(UrlManagerDismissListener(this))
        } catch (e: URISyntaxException) {
            // A URISyntaxException from the url helpers is sent to Sentry, and the click does
            // nothing more.
            Sentry.captureException(e)
        }
    }
}
