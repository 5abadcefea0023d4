/*
 * Drives a TabFragment's WebView through each page load. onPageStarted opens a Sentry transaction,
 * shows the progress bar and loads an error page when offline. onPageFinished closes that
 * transaction and injects scripts that set the swipeMenu and chatRoot flags read by the swipe
 * listener. It also checks for login and two-factor pages, stores the tab URL, writes app info to
 * localStorage, renames the tab, records history and trims an oversized cache.
 * shouldOverrideUrlLoading sends non-browser URLs to other apps and catches the donator completion
 * URL. Admin users also get stored credentials for HTTP auth on non-live servers.
 */
package com.lanvaria.tornv2301860.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.lanvaria.tornv2301860.database.entity.BrowserHistory
import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.utils.AdminUtils
import com.lanvaria.tornv2301860.utils.BrowserUtils
import com.lanvaria.tornv2301860.utils.ChCrypto
import com.lanvaria.tornv2301860.utils.FilesUtil
import com.lanvaria.tornv2301860.utils.NetworkUtil
import com.lanvaria.tornv2301860.utils.Utils

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.TransactionContext

import java.net.URISyntaxException

class TabFragmentWebClient(private val tabFragment: TabFragment) : WebViewClient() {

    /**
     * Set in onPageStarted and read in onPageFinished to log the load time, so it only covers the
     * latest page started.
     */
    var pageLoadStartTime: Long = 0

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        Log.d("TabFragment", "onRenderProcessGone: ")
        return super.onRenderProcessGone(view, detail)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ) {
        //Admins get stored credentials on non-live servers
        if (AdminUtils.isCurrentUserAdmin(this.tabFragment.requireContext())) {
            // Credentials are supplied only when the configured server differs from the live
            // server URL.
            if (ServerService(this.tabFragment.requireContext()).getServerUrl() != ServerService(this.tabFragment.requireContext()).getLiveServerUrl()) {
                val serverHost = Uri.parse(ServerService(this.tabFragment.requireContext()).getServerUrl()).host
                // The challenge host must match the configured server's host, ignoring case, and
                // the device must run Android O or later before the decrypted user key and server
                // password are passed to the handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && host != null && serverHost != null && host.equals(serverHost, ignoreCase = true)) {
                    handler?.proceed(
                        ChCrypto.aesDecrypt(
                            ServerService(this.tabFragment.requireContext()).getUKey(),
                            ServerService(this.tabFragment.requireContext()).getSecretKey()
                        ),
                        ChCrypto.aesDecrypt(
                            ServerRepository.getInstance(tabFragment.context).getServerData().serverPass,
                            ServerService(this.tabFragment.requireContext()).getSecretKey()
                        )
                    )
                }
            }
        }
        super.onReceivedHttpAuthRequest(view, handler, host, realm)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Cleared here and set again in onPageFinished, so the fragment can tell whether a page is
        // still loading.
        tabFragment.pageLoadingFinished = false
        pageLoadStartTime = System.currentTimeMillis()
        tabFragment.progressbar?.visibility = View.VISIBLE
        tabFragment.transaction = Sentry.startTransaction(
            TransactionContext(
                url.replace(ServerService(this.tabFragment.requireContext()).getServerUrl(), ""),
                "onPageStarted"
            )
        )
        Sentry.configureScope { scope ->
            val breadcrumb = Breadcrumb()
            breadcrumb.category = "tabFragment"
            breadcrumb.message = "Loading page: ".plus(url)
            scope.addBreadcrumb(breadcrumb)
        }
        tabFragment.validateUrl(view, url)
        //Enable buttons
        tabFragment.updateButtonsAvailability()
        // When the device is offline, the error page replaces the load that has just started.
        if (!NetworkUtil.isConnected(tabFragment.requireContext())) {
            tabFragment.loadErrorPage(tabFragment.webView, url)
        }

    }

    override fun onPageFinished(view: WebView, url: String) {
        tabFragment.pageLoadingFinished = true

        // Null-safe, because a page can finish without a transaction from onPageStarted having
        // been stored.
        tabFragment.transaction?.finish()
        //Reset refresh layout
        tabFragment.swipeRefreshLayout?.isRefreshing = false

        // A page whose URL contains the URL from getDiscordUrl closes the tab that loaded it,
        // found through the tab's configuration.
        if (url.contains(ServerService(this.tabFragment.requireContext()).getDiscordUrl())) {
            tabFragment.appActivity!!.closeTab(
                tabFragment.appActivity!!.getTabIdByTabConfiguration(
                    tabFragment.tabConfiguration
                )
            )
        }
        // The first script resets chatRoot and swipeMenu to true. It adds touch listeners that set
        // chatRoot false on the chatRoot, map and recentHistory elements and swipeMenu false on
        // the first swiper-wrapper. It also reports focus on inputs to MyApp.onFocusIn, passing
        // 'number' when the aria-label matches 'number' or 'training'. The next two scripts return
        // whether a login form or a two-factor container is present, and their callbacks act on
        // the result.
        var appInfoScript: String? = null
        //Set gestures controller
        tabFragment.webView?.evaluateJavascript(
            "javascript:(function() { chatRoot = true;" +
                    "swipeMenu = true;" +
                    "var inputWordsDetect = ['number', 'training'];" +
                    "function checkInput(string, words) {" +
                    "   return new RegExp(words.join('|')).test(string);" +
                    "}" +
                    "function inputDetection(input) {" +
                    "   input.focusin(function() {" +
                    "        var label = '';" +
                    "       var labelAttr = this.getAttribute('aria-label');" +
                    "       if (labelAttr != null && checkInput(labelAttr, inputWordsDetect)) {" +
                    "           label = 'number';" +
                    "       }" +
                    "       MyApp.onFocusIn(label);" +
                    "   });" +
                    "}" +
                    "if (window.location.href.includes('gym.php')) {" +
                    "   inputDetection($('input'));" +
                    "}" +
                    "$(document).bind('DOMNodeInserted', function(event) {" +
                    "   var input = $(event.target).find('input');" +
                    "   if (input) {" +
                    "       inputDetection(input);" +
                    "   }" +
                    "});" +
                    "document.body.addEventListener('touchstart', function(e) { test = true; swipeMenu = true; chatRoot = true;});" +
                    "var chatRootElement = document.getElementById('chatRoot');" +
                    "var swiperWrapper = document.getElementsByClassName('swiper-wrapper')[0];" +
                    "if (chatRootElement) {" +
                    "chatRootElement.addEventListener('touchstart', function(e) {chatRoot = false; return false;});" +
                    "}" +
                    "if (swiperWrapper) {" +
                    "swiperWrapper.addEventListener('touchstart', function(e) {swipeMenu = false; return false;});" +
                    "}" +
                    "var map = document.getElementById('map');" +
                    "var recentHistory = document.getElementsByClassName('recentHistory')[0];" +

                    "if (map) {" +
                    "map.addEventListener('touchstart', function() {chatRoot = false; return false;});" +
                    "}" +
                    "if (recentHistory) {" +
                    "recentHistory.addEventListener('touchstart', function() {chatRoot = false; return false;});" +
                    "}" +
                    "})()", PageFinishedJsCallback()
        )
        //Check if login page
        tabFragment.webView?.evaluateJavascript(
            "javascript:(function() { if (document.getElementById('frmLogin')) {" +
                    "   return true;" +
                    "} else {" +
                    "   return false;" +
                    "}" +
                    "})()", LoginCheckCallback(tabFragment)
        )
        //Check if 2FA page
        tabFragment.webView?.evaluateJavascript(
            "javascript:(function() { if (document.getElementsByClassName('two-factor-auth-container')[0]) {" +
                    "   return true;" +
                    "} else {" +
                    "   return false;" +
                    "}" +
                    "})()", TwoFactorCheckCallback(tabFragment)
        )

        tabFragment.progressbar?.visibility = View.GONE

        val browserUtils = BrowserUtils.getInstance(tabFragment.context)
        // Only URLs containing the domain string, and not the citywatch-auth flow, update the
        // tab's stored URL.
        if (url.contains("torn.com") && !url.contains("citywatch-auth")) {
            try {
                // An exact domain match stores the value from getUriFromUrl, while a subdomain
                // stores the raw URL. If parsing throws, the previous URL is kept.
                if ("torn.com" == BrowserUtils.getDomainName(url)) {
                    tabFragment.tabConfiguration!!.url = browserUtils.getUriFromUrl(url)
                } else {
                    tabFragment.tabConfiguration!!.url = url
                }

            } catch (e: URISyntaxException) {
                Sentry.captureException(e)
                //Do not update url
            }
        }

        //Set local storage data about application
        appInfoScript =
            "javascript:(function() { localStorage.setItem('applicationData', '" + Utils.getInfo() + "'); " +
                    "localStorage.setItem('applicationDataTitle', 'App v" + Utils.appInfo + " issue');})()"
        // The script writes the app info and version into the page's localStorage under
        // 'applicationData' and 'applicationDataTitle' for the current origin.
        tabFragment.loadUrl(appInfoScript)
        tabFragment.updateButtonsAvailability()

        // The tab is renamed from the page title after the title text is cleaned and fitted, so
        // the name follows each finished load.
        tabFragment.appActivity!!.refreshTabName(
            tabFragment.tabConfiguration!!, BrowserUtils.fitTextForTitle(
                BrowserUtils
                    .removeTextFromTitle(view.title)
            )
        )
        // Forbidden URLs, blank pages, titles containing "http" and authenticate.php are kept out
        // of history. Pages with a null title are kept out as well.
        if (!browserUtils.isForbiddenUrls(url) && "about:blank" != view.title && view.title?.contains(
                "http"
            ) == false && !url.contains("authenticate.php")
        ) {
            val browserHistory = BrowserHistory(
                Utils.getTimestamp(),
                BrowserUtils.removeTextFromTitle(view.title), url
            )
            // Skipped silently when the fragment has no database.
            tabFragment.appDatabase?.browserHistoryDao()?.insert(browserHistory)
        }
        // Integer division floors the time, so a 2500 ms load logs "2 s".
        Log.d(
            "TabFragment",
            "this.get: Load time: " + (System.currentTimeMillis() - pageLoadStartTime) / 1000 + " s. $url"
        )

        // The cache directory is walked bottom-up and file lengths are summed, then divided by
        // 1,024,000. With 81,920,000 bytes the result is 80 and clearing starts. One byte fewer
        // gives 79 because of integer division.
        val cacheSize =
            tabFragment.context?.cacheDir?.walkBottomUp()?.fold(0L) { acc, file ->
                acc + file.length()
            }?.div(1024000) // Get cache size in Mb
        if (cacheSize != null) {
            if (cacheSize >= 80) {
                Sentry.captureMessage("WebView cache limit reached")
                // Both the WebView's own cache and the files under the cache directory are
                // cleared, so the next measurement starts low.
                tabFragment.webView!!.clearCache(true)
                tabFragment.context?.let { FilesUtil.clearCacheOnly(it) }
            }
        }

    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // URLs that are not meant for this browser are handed to another app through ACTION_VIEW.
        // If no app can handle one, it is only logged, and the WebView still does not load it.
        if (!Utils.isUrlForTornBrowser(url)) {
            // Otherwise allow the OS to handle it
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                tabFragment.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.w("TabFragment", "No app can open: $url")
            }
            return true
        }

        // The donator completion URL is never loaded. Instead, the donator bottom sheet opens when
        // the activity is attached.
        if (url.contains(ServerService(this.tabFragment.requireContext()).getDonatorGPlayDoneUrl())) {
            if (tabFragment.appActivity != null) {
                tabFragment.appActivity!!.showDonatorBottomSheetFragment()
            }


            return true
        }
        // Returning false lets the WebView load every remaining URL itself.
        return false

    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
    }
}
