/*
 * A fragment that hosts one browser tab in a WebView. onCreate reads the start URL and tab
 * configuration from the arguments, and it swaps in a login URL when a notification event is
 * pending. onViewCreated sets up the WebView, the cache interceptor and pull-to-refresh, then
 * loads the page or an offline error page. Back and forward availability is reported to the
 * hosting AppActivity, and back steps are blocked on auth and click-link pages. Long-press menus
 * are built from the WebView hit test, with image links resolved through a main-thread Handler. A
 * local broadcast, registered between onStart and onStop, clears the cache and cookies and reloads
 * through a login URL.
 */
package com.lanvaria.tornv2301860.fragments

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.database.AppDatabase
import com.lanvaria.tornv2301860.enums.RedirectUrl
import com.lanvaria.tornv2301860.db.shared.data.SettingsData
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.db.shared.repository.SystemRepository
import com.lanvaria.tornv2301860.services.APIService
import com.lanvaria.tornv2301860.services.DialogService
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.services.WebAuthService
import com.lanvaria.tornv2301860.ui.AppActivity
import com.lanvaria.tornv2301860.ui.views.Browser
import com.lanvaria.tornv2301860.utils.BrowserUtils
import com.lanvaria.tornv2301860.utils.NetworkUtil
import com.lanvaria.tornv2301860.utils.OnSwipeTouchListener
import com.lanvaria.tornv2301860.utils.Utils

import io.sentry.ITransaction
import io.sentry.Sentry

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringWriter
import java.io.Writer
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.runBlocking

import ren.yale.android.cachewebviewlib.CacheType
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst

class TabFragment : Fragment() {

    /**
     * True only between onResume and onPause. onContextItemSelected returns false while this is
     * false, so a paused tab ignores menu selections.
     */
    var isActive = false

    // Flag indicator of the page is completely loaded
    internal var pageLoadingFinished = false

    /**
     * Pending file-chooser callback. onActivityResult answers it for FILE_CHOOSER_REQUEST_CODE and
     * then nulls it, so each callback receives exactly one value.
     */
    internal var mUploadCallback: ValueCallback<Array<Uri>>? = null

    /**
     * URL
     */
    private var url: String? = null

    /**
     * Hit result url for ImageView
     */
    private var hitImageUrl: String? = null

    /**
     * Hit result url for general views
     */
    private var hitUrl: String? = null

    private var addImagePoints = false

    /**
     * Attached to the WebView only when pull-to-refresh is enabled. Otherwise enablePullToRefresh
     * installs a NoSwipeTouchListener in its place.
     */
    @SuppressLint("ClickableViewAccessibility")
    private val onSwipeTouchListener: OnSwipeTouchListener = TabFragmentSwipeTouchListener(this)

    /**
     * Read once in onCreate. onViewCreated dereferences it with !!, so onCreate must have filled
     * it first.
     */
    @SuppressLint("DefaultLocale", "SetJavaScriptEnabled", "HandlerLeak")
    private var settings: SettingsData? = null

    internal var transaction: ITransaction? = null

    //Services
    internal var appDatabase: AppDatabase? = null
    private var webAuthService: WebAuthService? = null
    internal var appActivity: AppActivity? = null
    private var browserUtils: BrowserUtils? = null
    private lateinit var dialogService: DialogService

    private var apiService: APIService? = null

    /**
     * Parcelable read from the CONFIGURATION argument. It stays null if that read throws, but the
     * refresh listener dereferences its url with !! when the page is blank.
     */
    var tabConfiguration: BrowserUtils.TabConfiguration? = null

    var swipeRefreshLayout: SwipeRefreshLayout? = null
    var progressbar: ProgressBar? = null

    private var contextMenu: ContextMenu? = null

    /**
     * Found in onViewCreated. Most navigation methods use !! on it, so they require the view to
     * exist.
     */
    internal var webView: Browser? = null

    /**
     * Reacts to the "intent_action_clear_cache" local broadcast. It is only registered from
     * onStart to onStop, so a stopped tab keeps its cache.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            clearCache()
        }
    }

    /**
     * Receives the message filled by requestFocusNodeHref, whose data Bundle carries the link
     * under "url". Profile URLs add nothing. If the link equals the long-pressed image URL, only
     * the default-browser item is added. Otherwise the full link items are added and hitUrl is
     * replaced by the link, so later menu actions use the anchor instead of the image.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val linkUrl = msg.data.get("url").toString()
            if (!ServerService(requireContext()).isProfileUrl(linkUrl)) {
                if (linkUrl == hitImageUrl) {
                    contextMenu?.add(BROWSER_GROUP_ID, BROWSER_LINK_DEFAULT_BROWSER, BROWSER_LINK_DEFAULT_BROWSER, R.string.browser_link_default_browser)
                    showContextMenu()
                } else {
                    addContextMenuDefaultPoints()
                    hitUrl = linkUrl
                    showContextMenu()
                }
            }
        }
    }

    fun validateUrl(webView: WebView?, url: String?) {
    }

    /**
     * Creates the fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The try below guards only the parcelable read; a failure there is sent to Sentry. The
        // url read after it still dereferences arguments with !!.
        super.onCreate(savedInstanceState)
        val arguments = arguments
        try {
            tabConfiguration = arguments!!.getParcelable(CONFIGURATION)
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
        url = arguments!!.getString("url")

        settings = SettingsRepository.getInstance(context).settings
        apiService = APIService(requireContext())

        // When a notification event is pending and not yet opened, the start URL becomes a login
        // URL for the matching RedirectUrl type. runBlocking holds the calling thread until
        // getLoginUrl returns. Setting isNotificationOpen makes later onCreate calls skip this
        // branch while the flag stays true.
        if (!AppActivity.isNotificationOpen && AppActivity.notificationEvent != null) {
            val webAuthService = WebAuthService(requireContext())
            url = runBlocking { webAuthService.getLoginUrl(
                RedirectUrl.findByType(
                    AppActivity.notificationEvent!!
                )!!
            ) }
            AppActivity.isNotificationOpen = true
        }
        Log.d(TAG, "onCreate: url: $url")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.browser, container, false)
    }

    /**
     * Toggles both the WebView touch listener and the refresh layout. The enabling branch uses !!
     * on swipeRefreshLayout, so it must run after onViewCreated has found the layout.
     */
    fun enablePullToRefresh(value: Boolean) {
        Log.d(TAG, "enablePullToRefresh: $value")
        if (value) {
            webView?.setOnTouchListener(onSwipeTouchListener)
            swipeRefreshLayout!!.isEnabled = true
        } else {
            webView?.setOnTouchListener(NoSwipeTouchListener())
            swipeRefreshLayout?.isEnabled = false
        }
    }

    /**
     * Wiring order matters here. The views must be found before initWebView configures them, and
     * settings (from onCreate) decides pull-to-refresh. When offline, the error page is shown at
     * once and the final root-URL load is skipped.
     */
    @SuppressLint("ClickableViewAccessibility", "SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        browserUtils = BrowserUtils.getInstance(requireContext())
        appActivity = activity as AppActivity?
        dialogService = DialogService()

        swipeRefreshLayout = view.findViewById(R.id.browser_swipe_refresh)
        progressbar = view.findViewById(R.id.browser_progress_bar)
        webView = view.findViewById(R.id.browser)

        initWebView()

        // Both services stay null when the fragment has no context. Later calls dereference
        // webAuthService with !! or ?.
        appDatabase = if (context != null) AppDatabase.getAppDatabase(requireContext()) else null
        webAuthService = if (context != null) WebAuthService(requireContext()) else null

        enablePullToRefresh(settings!!.pullToRefresh)

        val hasConnection = NetworkUtil.isConnected(requireContext())
        if (!hasConnection) {
            loadErrorPage(webView, url)
        }
        // On pull, the progress bar is shown first. An about:blank or bare base64 data URL means
        // nothing real is loaded, so a fresh login URL for the tab configuration's url is loaded.
        // Any other page is simply reloaded. Without a connection, the error page is shown again
        // for the stored url.
        swipeRefreshLayout?.setOnRefreshListener {
            progressbar?.visibility = View.VISIBLE
            if (NetworkUtil.isConnected(requireContext())) {
                if ("about:blank" == webView?.url || "data:text/html;charset=utf-8;base64," == webView?.url) {
                    loadUrl(
                        runBlocking { webAuthService!!.getLoginUrl(
                            tabConfiguration!!.url
                        ) }
                    )
                } else {
                    webView?.reload()
                }
            } else {
                loadErrorPage(webView, url)
            }
        }

        //region Cache
        val builder = WebViewCacheInterceptor.Builder(context)
        // The interceptor gets a static and a dynamic cache directory under the app cache dir. The
        // size limit is 90L * 1024 * 1024 = 94,371,840 bytes, with 10-second connect and read
        // timeouts. It is re-initialised each time the view is created.
        builder.setCachePath(File(context?.cacheDir, "cache_path_name"))
                .setDynamicCachePath(File(context?.cacheDir, "dynamic_webview_cache"))
                .setCacheSize(90L * 1024 * 1024)
                .setConnectTimeoutSecond(10)
                .setReadTimeoutSecond(10)
                .setCacheType(CacheType.NORMAL)

        WebViewCacheInterceptorInst.getInstance().init(builder)
        WebViewCacheInterceptorInst.getInstance().enableForce(false)

        val systemRepository = SystemRepository(requireContext())
        val systemModel = systemRepository.read()

        // The WebView cache is wiped when Utils.isTimeHasCome reports that the stored last-cleared
        // time has passed with argument 1. The current time is then stored, so the next wipe waits
        // for another interval. systemModel and its time are both dereferenced with !!.
        if (Utils.isTimeHasCome(systemModel!!.appLastClearedCacheTime!!, 1)) {
            webView!!.clearCache(true)
            systemRepository.appLastClearedCacheTime = System.currentTimeMillis()
        }

        WebView.setWebContentsDebuggingEnabled(false)

        //Load root URL
        if (this.url != null && hasConnection) {
            loadUrl(url)
        }
    }

    /**
     * Compresses the bitmap into memory at quality 80 and returns a stream over the resulting
     * bytes. The PNG format ignores the quality value.
     */
    private fun getBitmapInputStream(bitmap: Bitmap, compressFormat: Bitmap.CompressFormat): InputStream {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(compressFormat, 80, byteArrayOutputStream)
        val bitmapData = byteArrayOutputStream.toByteArray()
        return ByteArrayInputStream(bitmapData)
    }

    /**
     * Configures the WebView that onViewCreated found. It attaches the ChromeClient and
     * TabFragmentWebClient, both of which receive this fragment. The hardware layer, focus and
     * long-click settings let the context menu work.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        webView?.layoutParams = params
        webView?.let {
            webView!!.webChromeClient = getChromeClient()
            webView!!.webViewClient = getClient()
            webView!!.requestFocus()
            webView!!.requestFocusFromTouch()
            webView!!.isHorizontalScrollBarEnabled = false
            webView!!.overScrollMode = View.OVER_SCROLL_NEVER
            webView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            webView!!.isLongClickable = true
        }
        webView?.isFocusableInTouchMode = true
        // On API 26 and later, the renderer gets bound priority. The true flag waives that
        // priority while the WebView is not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView?.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true)
        }
        // Enables JavaScript, DOM storage and multiple windows. File access is allowed, but file
        // URLs may not reach other origins. Text zoom is fixed at 100 percent. The user agent
        // keeps the WebView default and appends a space plus the app package name.
        webView?.settings?.apply {
            this?.javaScriptEnabled = true
            this?.allowContentAccess = true
            this?.allowFileAccess = true
            this?.allowFileAccessFromFileURLs = false
            this?.allowUniversalAccessFromFileURLs = false
            this?.loadsImagesAutomatically = true
            this?.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            this?.setSupportMultipleWindows(true)
            this?.javaScriptCanOpenWindowsAutomatically = true
            this?.displayZoomControls = false
            this?.databaseEnabled = true
            this?.domStorageEnabled = true
            this?.setRenderPriority(WebSettings.RenderPriority.HIGH)
            this?.useWideViewPort = true
            this?.domStorageEnabled = true
            this?.setEnableSmoothTransition(true)
            this?.cacheMode = WebSettings.LOAD_DEFAULT
            this?.loadWithOverviewMode = true
            this?.useWideViewPort = true
            this?.mediaPlaybackRequiresUserGesture = false
            this?.builtInZoomControls = true
            this?.textZoom = 100
            val userAgent = StringBuilder().append(this?.userAgentString)
            userAgent.append(" ")
            userAgent.append(context?.packageName)
            this?.userAgentString = userAgent.toString()
        }
        // Third-party cookies are accepted here. clearCache turns them off again.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        // The Browser's JSBridge is exposed to page JavaScript as the global object MyApp.
        val bridge = webView!!.JSBridge()
        webView?.addJavascriptInterface(
            bridge,
            "MyApp"
        ) //Provide native methods for JavaScript
    }

    private fun getChromeClient(): WebChromeClient {
        return ChromeClient(this)
    }

    private fun getClient(): WebViewClient {
        return TabFragmentWebClient(this)
    }

    /**
     * parseResult returns null when the chooser is cancelled, and the WebView treats a null value
     * as no file chosen. Nulling the callback afterwards prevents a second delivery.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && mUploadCallback != null) {
            mUploadCallback!!.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    resultCode,
                    data
                )
            )
            mUploadCallback = null
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Shows the bundled no-internet-connection.html with the requested url as base URL and stores
     * that url. This lets refreshCurrentPage and the refresh listener retry it. If the asset
     * cannot be read, an empty page is loaded. A null WebView does nothing.
     */
    fun loadErrorPage(webview: WebView?, url: String?) {
        if (webview != null) {
            try {
                var errorPage = ""
                try {
                    errorPage =
                        parseStreamToString(requireContext().assets.open("no-internet-connection.html"))
                } catch (e: IOException) {
                    Sentry.captureException(e)
                }
                this.url = url
                webview.loadDataWithBaseURL(url, errorPage, "text/html", "UTF-8", null)
                webview.invalidate()
                progressbar!!.visibility = View.GONE
            } catch (e: Exception) {
                Sentry.captureException(e)
            }
        }
    }

    /**
     * Wipes the WebView cache, stops accepting third-party cookies and flushes the cookie store.
     * It then reloads through a login URL for the current page, or "home" if nothing is loaded.
     * Last, it clears the interceptor's own cache.
     */
    fun clearCache() {
        Log.v("ZLO", "clearCache() called")
        if (webView != null) {
            webView!!.clearCache(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
            CookieManager.getInstance().flush()
            loadUrl(runBlocking { webAuthService!!.getLoginUrl(webView?.url ?: "home") })
            WebViewCacheInterceptorInst.getInstance().clearCache()
        }
    }

    /**
     * Throws if the view has not been created yet or has been cleared.
     */
    fun getWebView(): WebView {
        return webView!!
    }

    /**
     * Every load passes through the cache interceptor first, then goes to the WebView itself.
     */
    fun loadUrl(url: String?) {
        WebViewCacheInterceptorInst.getInstance().loadUrl(webView, url)
        webView?.loadUrl(url.toString())
    }

    /**
     * If the WebView shows about:blank, the stored url is retried instead of reloading the blank
     * page. A stored url containing CITYWATCH_AUTH_URL is rebuilt as a fresh login URL for its
     * redirectUrl query parameter: redirectUrl=abc gives getLoginUrl("abc"). When that parameter
     * is missing or empty, "home" is used.
     */
    fun refreshCurrentPage() {
        if ("about:blank" == webView!!.url) {
            if (url.toString().contains(CITYWATCH_AUTH_URL)) {
                val redirectUrl = Uri.parse(url).getQueryParameter("redirectUrl")
                if (redirectUrl != null && redirectUrl.isNotEmpty()) {
                    loadUrl(runBlocking { webAuthService?.getLoginUrl(redirectUrl) }.toString())
                } else {
                    loadUrl(runBlocking { webAuthService?.getLoginUrl("home") }.toString())
                }
            } else {
                loadUrl(url.toString())
            }
        } else {
            webView!!.reload()
        }
    }

    /**
     * Pushes the current history state to the activity's toolbar buttons. It uses the filtered
     * canGoBack below.
     */
    fun updateButtonsAvailability() {
        //Forward
        appActivity!!.setForwardButtonActivity(canGoForward())

        //Back
        appActivity!!.setBackButtonActivity(canGoBack())
    }

    /**
     * Greys out both buttons regardless of history.
     */
    fun disableBackForwardButtons() {
        //Forward
        appActivity!!.setForwardButtonActivity(false)

        //Back
        appActivity!!.setBackButtonActivity(false)
    }

    /**
     * Reports false whenever the current history entry's original or final URL contains
     * CITYWATCH_AUTH_URL or CLICK_LINK, even if earlier entries exist. Example: with history and a
     * current URL containing "click-link", the result is false. If the list has no current item,
     * the WebView's own answer is kept.
     */
    fun canGoBack(): Boolean {
        var canGoBack = webView!!.canGoBack()
        if (canGoBack) {
            val list = webView!!.copyBackForwardList()
            val backwardListItem = list.currentItem
            if (backwardListItem != null) {
                val originalUrl = backwardListItem.originalUrl
                val url = backwardListItem.url
                if (((originalUrl.contains(CITYWATCH_AUTH_URL)) || originalUrl.contains(
                        CLICK_LINK
                    ))
                    || ((url.contains(CITYWATCH_AUTH_URL)) || url.contains(CLICK_LINK))
                ) {
                    canGoBack = false
                }
            } else {
                canGoBack = webView!!.canGoBack()
            }
        }
        return canGoBack
    }

    /**
     * Forward navigation has no URL filtering.
     */
    private fun canGoForward(): Boolean {
        return webView!!.canGoForward()
    }

    /**
     * Uses the filtered check, so a back step is refused from auth and click-link pages.
     */
    fun goBack() {
        if (canGoBack()) {
            webView!!.goBack()
        }
    }

    fun goForward() {
        if (canGoForward()) {
            webView!!.goForward()
        }
    }

    /**
     * The WebView accepts long-press context menus only while the tab is resumed. onPause
     * unregisters it.
     */
    override fun onResume() {
        super.onResume()
        isActive = true
        registerForContextMenu(webView!!)
    }

    override fun onPause() {
        unregisterForContextMenu(webView!!)
        isActive = false
        super.onPause()
    }

    /**
     * Paired with onStop so the receiver is never registered twice and never leaks past the
     * visible lifetime.
     */
    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            broadcastReceiver,
            IntentFilter("intent_action_clear_cache")
        )
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
        super.onStop()
    }

    /**
     * Stores the menu so the asynchronous mHandler can add items later. For an image inside a
     * link, award images get no menu at all. Other images get the image items, and the link behind
     * the image is requested via requestFocusNodeHref. Any other hit with a non-null extra,
     * including a plain image, is treated as a link unless it is a profile URL.
     */
    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        contextMenu = menu
        val result = webView?.hitTestResult
        val extra = result?.extra
        if (result != null && result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            //Image link
            val imageUrl = extra
            if (imageUrl != null && Utils.isAwardImageUrl(imageUrl)) {
                return
            }
            hitImageUrl = imageUrl
            hitUrl = imageUrl
            addImagePoints = true
            addContextMenuImagesPoints()
            //when long tap on image
            webView?.requestFocusNodeHref(mHandler.obtainMessage())

        } else if (extra != null) {
            //Hyper link
            if (!ServerService(requireContext()).isProfileUrl(extra)) {
                hitUrl = extra
                addContextMenuDefaultPoints()
                showContextMenu()
            }
        }
    }

    /**
     * Item ids double as their order values, so the items sort as copy, new tab, default browser.
     */
    private fun addContextMenuDefaultPoints() {
        contextMenu?.add(BROWSER_GROUP_ID, BROWSER_LINK_COPY, BROWSER_LINK_COPY, R.string.browser_link_copy)
        contextMenu?.add(BROWSER_GROUP_ID, BROWSER_LINK_NEW_TAB, BROWSER_LINK_NEW_TAB, R.string.browser_link_new_tab)
        contextMenu?.add(BROWSER_GROUP_ID, BROWSER_LINK_DEFAULT_BROWSER, BROWSER_LINK_DEFAULT_BROWSER, R.string.browser_link_default_browser)
    }

    /**
     * Adds the image-copy and image-new-tab items (ids 20 and 21) to the stored menu.
     */
    private fun addContextMenuImagesPoints() {
        contextMenu?.add(BROWSER_GROUP_ID, BROWSER_IMAGE_LINK_COPY, BROWSER_IMAGE_LINK_COPY, R.string.browser_image_link_copy)
        contextMenu?.add(BROWSER_GROUP_ID, BROWSER_IMAGE_LINK_NEW_TAB, BROWSER_IMAGE_LINK_NEW_TAB, R.string.browser_image_link_new_tab)
    }

    /**
     * Appends the items from R.menu.browser_link_menu to whatever was already added to the stored
     * menu.
     */
    fun showContextMenu() {
        activity?.menuInflater?.inflate(R.menu.browser_link_menu, contextMenu)
    }

    /**
     * Returns false, leaving the saved hit URLs untouched, when the tab is inactive or the current
     * hit test has no extra. Image copy uses that fresh extra, while the other actions use the
     * saved hitUrl or hitImageUrl. An id matching no branch still clears both saved URLs and
     * returns true.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        super.onContextItemSelected(item)
        val result = webView!!.hitTestResult
            val extra = result.extra
            //Is active
            if (!isActive) return false

            //Result url
            if (extra == null) return false

            //Menu item clicked
            val menuId = item.itemId
            // Links passing BrowserUtils.checkTornUrl open in a new in-app tab or, for the default
            // browser, go through a login URL. Other links show a warning toast and go to the
            // default browser unchanged.
            when (menuId) {
                // ---------------
                // | BrowserLink |
                // ---------------
                BROWSER_LINK_COPY -> {
                    val context = requireContext()
                    Utils.saveTextToClipboard(context, "url", hitUrl)
                    Utils.showToast(context, getString(R.string.linc_copied))
                }

                BROWSER_LINK_NEW_TAB -> {
                    if (BrowserUtils.checkTornUrl(hitUrl)) {
                        appActivity!!.addNewBrowserTab(hitUrl)
                    } else {
                        Utils.showToast(context, getString(R.string.browser_link_external_url_warning))
                        appActivity!!.openUrlInDefaultBrowser(hitUrl)
                    }
                }

                BROWSER_LINK_DEFAULT_BROWSER -> {
                    if (BrowserUtils.checkTornUrl(hitUrl)) {
                        appActivity!!.openUrlInDefaultBrowser(
                            runBlocking { webAuthService!!.getLoginUrl(
                                BrowserUtils.getInstance(
                                    context
                                ).getUriFromUrl(hitUrl)
                            ) }
                        )
                    } else {
                        appActivity!!.openUrlInDefaultBrowser(hitUrl)
                    }
                }

                // ---------------
                // | ImageLink   |
                // ---------------
                BROWSER_IMAGE_LINK_COPY -> {
                    val context = requireContext()
                    Utils.saveTextToClipboard(context, "url", extra)
                    Utils.showToast(context, getString(R.string.linc_copied))
                }

                BROWSER_IMAGE_LINK_NEW_TAB -> {
                    if (BrowserUtils.checkTornUrl(hitImageUrl)) {
                        appActivity!!.addNewBrowserTab(hitImageUrl)
                    } else {
                        Utils.showToast(context, getString(R.string.browser_link_external_url_warning))
                        appActivity!!.openUrlInDefaultBrowser(hitImageUrl)
                    }
                }
            }

        hitImageUrl = null
        hitUrl = null

        return true
    }

    /**
     * Link items use ids 10 to 12 and image items 20 and 21, all in group 1.
     * FILE_CHOOSER_REQUEST_CODE is matched in onActivityResult. CITYWATCH_AUTH_URL and CLICK_LINK
     * are substrings tested in canGoBack and refreshCurrentPage.
     */
    companion object {

        internal const val FILE_CHOOSER_REQUEST_CODE = 2

        /**
         * Logcat tag
         */
        const val TAG = "TabFragment"

        const val ERR_FAILED = "net::ERR_INTERNET_DISCONNECTED"

        const val CITYWATCH_AUTH_URL = "citywatch-auth"

        const val CONFIGURATION = "CONFIGURATION"

        const val CLICK_LINK = "click-link"

        //Bundle request id
        const val TAB = "Tab"

        //Context menu group (menu IDs)
        const val BROWSER_GROUP_ID = 1

        //Context menu
        const val BROWSER_LINK_COPY = 10
        const val BROWSER_LINK_NEW_TAB = 11
        const val BROWSER_LINK_DEFAULT_BROWSER = 12

        const val BROWSER_IMAGE_LINK_COPY = 20
        const val BROWSER_IMAGE_LINK_NEW_TAB = 21

        //region Service methods
        /**
         * Parse input stream to string
         *
         * @param input Input stream
         * @return String from stream
         */
        fun parseStreamToString(input: InputStream?): String {
            //Null stream
            if (input == null) return ""

            //Open new output stream to convert to string
            val writer: Writer = StringWriter()

            //Buffer
            val buffer = CharArray(1024)
            // A null stream gives an empty string. A read error is sent to Sentry, and the text
            // read before it is still returned.
            try {
                //Map output to reader
                val reader: Reader = BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8))
                //For every chunk in input stream, put it in buffer stream
                var n: Int
                // Copies up to 1024 chars per read until -1. Example: 2500 chars arrive as 1024,
                // 1024 and 452.
                while (reader.read(buffer).also { n = it } != -1) {
                    writer.write(buffer, 0, n)
                }
            } catch (e: Exception) {
                Sentry.captureException(e)
            } finally {
                // The stream is always closed, and any failure while closing is ignored.
                runCatching { input.close() }
            }

            //Return written data
            return writer.toString()
        }
    }
}
