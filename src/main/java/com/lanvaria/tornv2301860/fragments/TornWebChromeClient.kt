/*
 * Handles WebView chrome events for one BrowserTabFragment. It feeds load progress into the
 * fragment's progress state and renames the tab from page titles. It routes new-window requests to
 * a new tab, the default browser or the default app. It hands file-chooser requests to the
 * fragment's result launcher. Image anchors and one share-script link need their href looked up
 * first: requestFocusNodeHref fills a Message from imageAnchorHandler, whose handleMessage then
 * routes the URL on the main looper.
 */
package com.lanvaria.tornv2301860.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.utils.BrowserUtils
import com.lanvaria.tornv2301860.utils.Utils

import io.sentry.Sentry

class TornWebChromeClient(
    private var context: Context,
    private var webView: WebView,
    private var browserTabFragment: BrowserTabFragment
) : WebChromeClient() {
    private val TAG = "TornWebChromeClient"
    /**
     * Reads the "url" entry that WebView puts in the Message data: Facebook sharer links go to the
     * default app, URLs accepted by isUrlForTornBrowser open in a new tab, and all others go to
     * the default browser.
     */
    private val imageAnchorHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val url = msg.data["url"] as String?
            if (url != null) {
                if (url.contains("facebook.com/sharer/sharer.php")) {
                    browserTabFragment.viewModel.openInDefaultApp(url)
                } else if (Utils.isUrlForTornBrowser(url)) {
                    browserTabFragment.viewModel.addNewTab(browserTabFragment.browserUtils.getUriFromUrl(url))
                } else {
                    browserTabFragment.viewModel.openInDefaultBrowser(url)
                }
            }
        }
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // The shown progress only rises here, and jumps to 100 at 90 or more: 40 then 30 stays 40,
        // while 92 shows 100.
        browserTabFragment.viewModel.webViewProgress = newProgress
        if (browserTabFragment._webViewProgress.value < newProgress) {
            browserTabFragment._webViewProgress.value = newProgress
        }
        if (newProgress >= 90) {
            browserTabFragment._webViewProgress.value = 100
        }
        super.onProgressChanged(view, newProgress)
    }

    override fun onReceivedTitle(view: WebView, title: String) {
        super.onReceivedTitle(view, title)
        // Titles that contain the server URL leave the tab title unchanged.
        if (!title.contains(ServerService(context.applicationContext).serverUrl)) {
            browserTabFragment.viewModel.updateTabTitle(
                browserTabFragment.tabData,
                BrowserUtils.fitTextForTitle(BrowserUtils.removeTextFromTitle(title)))
        }
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // extra holds the URL of the touched element; when it is null, nothing is routed.
        val hitTestResult = view.hitTestResult

        try {
            val url = hitTestResult.extra

            if (url != null) {
                Log.d(TAG, "onCreateWindow: $url")
                // The order of checks matters: this link and image anchors must go through the
                // handler, because for SRC_IMAGE_ANCHOR_TYPE extra is the image source, not the
                // link target.
                if (url.contains("static.xx.fbcdn.net/rsrc.php")) {
                    val hrefMessage = imageAnchorHandler.obtainMessage()
                    webView.requestFocusNodeHref(hrefMessage)
                } else if (url.contains("twitter.com/intent/tweet")) {
                    browserTabFragment.viewModel.openInDefaultApp(url)
                } else if (!Utils.isUrlForTornBrowser(url) && hitTestResult.type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    browserTabFragment.viewModel.openInDefaultBrowser(url)
                } else if (hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    val hrefMessage = imageAnchorHandler.obtainMessage()
                    webView.requestFocusNodeHref(hrefMessage)
                } else {
                    val applicationContext = context.applicationContext
                    if (ServerService(applicationContext).isImagesUrl(url)) {
                        browserTabFragment.viewModel.addNewTab(url)
                    } else {
                        browserTabFragment.viewModel.addNewTab(browserTabFragment.browserUtils.getUriFromUrl(url))
                    }
                }
            }
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
        // The super implementation returns false, so WebView opens no window and the routing above
        // is the only effect.
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
    }

    override fun onShowFileChooser(
        webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // The fragment keeps the callback so it can deliver the chosen Uris; returning true tells
        // WebView the callback will be called.
        @Suppress("UNCHECKED_CAST")
        browserTabFragment.mUploadCallback = filePathCallback as ValueCallback<Array<Uri>?>
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        browserTabFragment.resultLauncher.launch(Intent.createChooser(intent, "Select File"))
        return true
    }

    override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
        // Returning true marks every console message as handled.
        return true
    }

}
