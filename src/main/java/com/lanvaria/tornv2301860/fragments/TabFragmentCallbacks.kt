package com.lanvaria.tornv2301860.fragments

import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.services.UserService
import com.lanvaria.tornv2301860.services.WebAuthService
import com.lanvaria.tornv2301860.utils.BrowserUtils
import kotlinx.coroutines.runBlocking

/** Lets a tab's page pick files: the chooser's answer reaches TabFragment.onActivityResult. */
class ChromeClient(private val tabFragment: TabFragment) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        tabFragment.mUploadCallback?.onReceiveValue(null)
        tabFragment.mUploadCallback = filePathCallback
        tabFragment.startActivityForResult(fileChooserParams.createIntent(), TabFragment.FILE_CHOOSER_REQUEST_CODE)
        return true
    }
}

/** The touch listener of a tab without pull-to-refresh: the page keeps every touch. */
class NoSwipeTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean = false
}

/** The script that sets the page's gesture flags answers nothing that is needed. */
class PageFinishedJsCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {}
}

/**
 * The finished page shows the game's login form: the web session is gone, so the page is opened
 * again through the auto-login URL (not the pages a logged-out user may see, nor that URL itself).
 */
class LoginCheckCallback(private val tabFragment: TabFragment) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        val url = tabFragment.webView?.url ?: return
        if (value.toBoolean() && !url.contains(WebAuthService.AUTH_PARAM) &&
            ServerService.allowedUrlsWithoutLogin().none { url.contains(it) }
        ) {
            tabFragment.loadUrl(runBlocking { WebAuthService(tabFragment.requireContext()).getLoginUrl(BrowserUtils.encodeUrl(url)) })
        }
    }
}

/** Once the finished page is past the game's 2FA page, the device's 2FA state is checked. */
class TwoFactorCheckCallback(private val tabFragment: TabFragment) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        val webView = tabFragment.webView ?: return
        if (!value.toBoolean()) {
            UserService(tabFragment.requireContext()).validate2fa(webView.settings.userAgentString)
        }
    }
}
