/*
 * Hosts one browser tab as a WebView inside a Compose screen, and handles pull-to-refresh, link
 * and image context menus, and saving the tab's state. newInstance, or the saved bundle in
 * onCreate, must set url and tabData before onCreate reads intID. onViewStateRestored then builds
 * the services and reads settings, which the composable's view factory needs. The long-press flow
 * stores hit URLs in browserRepository, builds menu items (partly later, through mHandler), and
 * onContextItemSelected acts on those URLs and then resets them. CustomWebView and
 * PullRefreshLayout turn swipe-to-refresh on and off between them through the layout's isEnabled
 * flag.
 */
package com.lanvaria.tornv2301860.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.data.TabData
import com.lanvaria.tornv2301860.database.AppDatabase
import com.lanvaria.tornv2301860.db.shared.repository.BrowserRepository
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.enums.ToolbarItems
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.services.APIService
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.services.UserService
import com.lanvaria.tornv2301860.services.WebAuthService
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.ui.components.browser.BrowserProgressBar
import com.lanvaria.tornv2301860.utils.BrowserUtils
import app.widget3.WidgetHelper
import com.lanvaria.tornv2301860.utils.Utils
import io.sentry.ITransaction
import io.sentry.Sentry
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringWriter
import java.io.Writer
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Fragment to hold a WebView.
 * Its like fragment per tab.
 */
class BrowserTabFragment : Fragment() {

    private var userService: UserService? = null
    lateinit var webAuthService: WebAuthService
    private var apiService: APIService? = null
    private var transaction: ITransaction? = null
    /**
     * Kept after onCreateContextMenu returns so that mHandler can add items to the same menu once
     * the asynchronous href lookup answers.
     */
    private var contextMenu: ContextMenu? = null
    private var addImagePoints: Boolean = false

    lateinit var appDatabase: AppDatabase
    lateinit var browserUtils: BrowserUtils
    lateinit var url: String
    lateinit var tabData: TabData

    /**
     * Copied from tabData in onCreate, so it matches whichever tabData source won there.
     */
    var intID: Long = 0

    private lateinit var settings: SettingsRepository
    /**
     * Publicly writable progress, 0 to 100; loadErrorPage forces it to 100, and BrowserViewContent
     * hides the progress bar at exactly 100.
     */
    val _webViewProgress = MutableStateFlow(0)
    private lateinit var browserRepository: BrowserRepository

    var noInternetError = false
    /**
     * Must hold the pending file-chooser callback before resultLauncher fires, because the
     * launcher answers it with a non-null assertion.
     */
    var mUploadCallback: ValueCallback<Array<Uri>?>? = null

    /**
     * Last back and forward states sent to the view model, so updateButtonsAvailability only
     * reports changes.
     */
    private var isBackButtonActive = false
    private var isForwardButtonActive = false

    /**
     * WebView used in the fragment.
     */
    val webView: CustomWebView by lazy {
        // Created on first access, which needs an attached context; the same instance is reused by
        // the composable, the lifecycle callbacks and cleanupWebView.
        CustomWebView(requireContext(), null).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT,
            )
        }
    }

    /**
     * ViewModel of the parent Activity. In case the fragment needs to get access to WebView
     * state, interact with Toolbar, show dialog or set ui state of the Activity.
     */
    val viewModel: BrowserViewModel by lazy {
        // The cast throws when the host is not a GeneralActivity or the fragment is detached; lazy
        // caches the first result for the fragment's life.
        Log.d(TAG, "get viewModel in fragment: ")
        (activity as GeneralActivity).browserViewModel!!
    }

    /**
     * Registered as a property initializer so that registration happens before the fragment is
     * created, which the Activity Result API requires. parseResult turns a non-OK result into
     * null, so the WebView always receives an answer, even on cancel.
     */
    var resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // Handle the Intent
            mUploadCallback!!.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    result.resultCode,
                    result.data
                )
            )
        }

    companion object {
        private const val TAG = "BrowserTabFragment"

        /**
         * Each item id below is also passed as its order, so link items (10 to 12) sort before
         * image items (20 and 21) in a shared menu.
         */
        const val BROWSER_GROUP_ID = 1
        const val BROWSER_LINK_COPY = 10
        const val BROWSER_LINK_NEW_TAB = 11
        const val BROWSER_LINK_DEFAULT_BROWSER = 12
        const val BROWSER_IMAGE_LINK_COPY = 20
        const val BROWSER_IMAGE_LINK_NEW_TAB = 21

        /**
         * Request code for the file chooser.
         */
        const val FILE_CHOOSER_REQUEST_CODE = 1231233432

        /**
         * The framework recreates fragments with the empty constructor, so these values set in
         * apply survive only until recreation; onSaveInstanceState and onCreate carry them across
         * it.
         */
        @JvmStatic
        fun newInstance(args: Bundle): BrowserTabFragment {
            return BrowserTabFragment().apply {
                Log.d(TAG, "newInstance: ")
                arguments = args
                // A missing "url" argument becomes the literal text "null", because toString is
                // called on a nullable String.
                url = args.getString("url").toString()
                val type = object : TypeToken<TabData>() {}.type
                val tabDataString = args.getString("tabData")
                tabData = Gson().fromJson(tabDataString, type)
            }
        }

        /**
         * Parses InputStream to the string. Used to safely parse
         * and generate html page when there is a loading error.
         * See [BrowserTabFragment.loadErrorPage]
         */
        fun parseStreamToString(inputStream: InputStream?): String {
            // A null stream yields an empty page instead of throwing.
            inputStream ?: return ""
            val writer: Writer = StringWriter()
            // Reads in 1024-char chunks; a 2500-char file is copied as 1024, 1024 and 452 chars
            // before read returns -1.
            val buffer = CharArray(1024)
            try {
                val reader: Reader =
                    BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8))
                var n: Int
                while (reader.read(buffer).also { n = it } != -1) {
                    writer.write(buffer, 0, n)
                }
            } catch (e: Exception) {
                // On a read error the text gathered so far is still returned.
                Sentry.captureException(e)
            }
            return writer.toString()
        }
    }

    /**
     * Loading progress of the WebView.
     */
    private val webViewProgress: StateFlow<Int> = _webViewProgress.asStateFlow()

    /**
     * Stops loading, clears and destroys the WebView, detaching it from its parent.
     */
    fun cleanupWebView() {
        // The WebView is removed from its parent before destroy, which must not run on a WebView
        // still attached to the view tree. The lazy property keeps returning this destroyed
        // instance afterwards.
        val view = webView
        view.stopLoading()
        view.settings.javaScriptEnabled = false
        view.clearHistory()
        view.clearCache(true)
        view.loadUrl("about:blank")
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
    }

    /**
     * Shows the [webView] inside a pull-to-refresh layout with a loading progress bar.
     */
    @Composable
    fun BrowserViewContent(url: String) {
        // Collecting the StateFlow here makes the progress bar recompose on every progress update.
        val progress by webViewProgress.collectAsState()
        val isRefreshing = remember { mutableStateOf(false) }
        // This is the state that is actually used: the refresh listener sets it, the web view
        // client receives it, and update copies it into the layout's spinner.
        val isRefreshingState = remember { mutableStateOf(isRefreshing.value) }

        Box(Modifier.fillMaxSize()) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    PullRefreshLayout(context).apply {
                        // A swipe reloads the page; turning the spinner off is left to the web
                        // view client, which holds isRefreshingState.
                        setOnRefreshListener {
                            isRefreshingState.value = true
                            webView.reload()
                        }
                        // The stored zoom level, divided by 100, is sent to the site as the
                        // mobile_zoom_level cookie for this url before the first load.
                        val zoomLevel = settings.zoomLevel / 100
                        CookieManager.getInstance().acceptCookie()
                        CookieManager.getInstance()
                            .setCookie(url, "mobile_zoom_level=$zoomLevel;")

                        // The fragment's single webView is reused, so this factory must run only
                        // once per view; AndroidView calls factory once and update on each
                        // recomposition.
                        val webView = webView.apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        }
                        webView.webChromeClient =
                            TornWebChromeClient(context, webView, this@BrowserTabFragment)
                        webView.webViewClient = TornViewClient(context, webView, this@BrowserTabFragment, isRefreshingState)
                        webView.requestFocus()
                        webView.requestFocusFromTouch()
                        webView.isHorizontalScrollBarEnabled = false
                        webView.overScrollMode = View.OVER_SCROLL_NEVER
                        webView.isLongClickable = true
                        webView.isFocusableInTouchMode = true
                        val webSettings = webView.settings
                        webSettings.javaScriptEnabled = true
                        webSettings.allowContentAccess = true
                        webSettings.allowFileAccess = true
                        webSettings.loadsImagesAutomatically = true
                        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        // Multiple windows are allowed, but pages cannot open windows by script on
                        // their own; new windows reach the chrome client only from user gestures.
                        webSettings.setSupportMultipleWindows(true)
                        webSettings.javaScriptCanOpenWindowsAutomatically = false
                        webSettings.displayZoomControls = false
                        webSettings.databaseEnabled = true
                        webSettings.domStorageEnabled = true
                        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
                        webSettings.loadWithOverviewMode = true
                        webSettings.useWideViewPort = true
                        webSettings.builtInZoomControls = true
                        webSettings.textZoom = 100
                        webSettings.minimumFontSize = 1
                        val userAgentString = webSettings.userAgentString
                        // Pages see the app's package name appended to the default user agent.
                        webSettings.userAgentString = "$userAgentString ${context.packageName}"
                        // Pages can reach the @JavascriptInterface methods of WebAppInterface as
                        // window.NativeAndroid.
                        webView.addJavascriptInterface(WebAppInterface(), "NativeAndroid")
                        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
                        if (WidgetHelper.isDarkMode(requireContext())) {
                            webView.setBackgroundColor(Color.parseColor("#000000"))
                        }
                        // The view is loaded and registered with the view model and for context
                        // menus before it is added to the refresh layout.
                        webView.loadUrl(url)
                        viewModel.setCurrentWebView(webView)
                        registerForContextMenu(webView)
                        addView(webView)
                    }
                },
                update = { view ->
                    view.isRefreshing = isRefreshingState.value
                }
            )
            // A 2 dp strip at the bottom of the box, shown until progress reaches 100.
            Box(Modifier.height(2.dp).align(Alignment.BottomCenter)) {
                if (progress != 100) {
                    BrowserProgressBar(progress)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation, the values saved by onSaveInstanceState replace the ones set by
        // newInstance; if neither source set tabData, reading it below throws
        // UninitializedPropertyAccessException.
        savedInstanceState?.let {
            val url = it.getString("url")
            if (url != null) {
                this.url = url
            }
            val type = object : TypeToken<TabData>() {}.type
            val tabDataString = it.getString("tabData")
            Log.d(TAG, "onCreateView:tabData $tabDataString")
            if (tabDataString != null) {
                tabData = Gson().fromJson(tabDataString, type)
            }
        }
        intID = tabData.intID
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return ComposeView(requireContext()).apply {
            setContent {
                BrowserViewContent(url)
            }
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        Log.d(TAG, "onViewStateRestored: ")
        super.onViewStateRestored(savedInstanceState)

        // Run on every view restoration, so the services and settings are rebuilt each time the
        // view is recreated; setWebContentsDebuggingEnabled acts for the whole process.
        webAuthService = WebAuthService(requireContext().applicationContext)
        settings = SettingsRepository(requireContext())
        apiService = APIService(requireContext().applicationContext)
        appDatabase = AppDatabase.getAppDatabase(requireContext())
        browserUtils = BrowserUtils.getInstance(requireContext().applicationContext)
        userService = UserService(requireContext())
        browserRepository = BrowserRepository(requireContext().applicationContext)
        WebView.setWebContentsDebuggingEnabled(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Shows the bundled offline page when a load fails; if the asset cannot be read, an empty page
     * is loaded instead.
     */
    private fun loadErrorPage(webview: WebView?, url: String?) {
        if (webview == null) {
            return
        }
        try {
            var errorPageHtml = ""
            try {
                val mngr = requireContext().applicationContext.assets
                mngr.open("no-internet-connection.html").use { `in` ->
                    errorPageHtml = parseStreamToString(`in`)
                }
            } catch (e: IOException) {
                Sentry.captureException(e)
            }
            // The fragment url becomes the failed address, so a later save, cookie lookup or
            // reload targets that address and not the previous page.
            this@BrowserTabFragment.url = url.toString()
            // The failed URL is the base, so relative references in the offline page resolve
            // against it.
            webview.loadDataWithBaseURL(url, errorPageHtml, "text/html", "UTF-8", null)
            webview.invalidate()
            // Forced to 100 because no normal load finishes, and the progress bar would otherwise
            // stay visible.
            _webViewProgress.value = 100
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    /**
     * True only when the isLoggedIn cookie for the current url parses to 1; a missing cookie gives
     * false.
     */
    fun isUserLoggedIn(): Boolean {
        val isLoggedIn = BrowserUtils.getCookie(url, "isLoggedIn")
        return isLoggedIn != null && isLoggedIn.toInt() == 1
    }
    /**
     * Reports a toolbar change only when a state differs from the cached one. For example, if back
     * turns from false to true, one update is sent, and later calls with true send nothing.
     */
    fun updateButtonsAvailability(view: WebView) {
        val enableBackButton = view.canGoBack()
        val enableForwardButton = view.canGoForward()
        if (isBackButtonActive != enableBackButton) {
            viewModel.updateToolbarActiveStatus(ToolbarItems.BACK, enableBackButton)
            isBackButtonActive = enableBackButton
        }
        if (isForwardButtonActive != enableForwardButton) {
            viewModel.updateToolbarActiveStatus(ToolbarItems.FORWARD, enableForwardButton)
            isForwardButtonActive = enableForwardButton
        }
    }

    /**
     * Paired with onPause: the WebView's processing and context-menu registration follow the
     * fragment's resumed state.
     */
    override fun onResume() {
        super.onResume()
        webView.onResume()
        registerForContextMenu(webView)
    }

    override fun onPause() {
        Log.d(TAG, "onPause: ${webView.title}")
        webView.onPause()
        unregisterForContextMenu(webView)
        super.onPause()
    }


    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        contextMenu = menu
        // The hit test describes the last long-pressed element; extra is its link or image URL, or
        // null when there is neither.
        val hit = webView.hitTestResult
        val hitUrl = hit.extra
        // Stored before the early returns, so the repository reflects the latest press even when
        // no items are added.
        browserRepository.hitUrl = hitUrl
        if (hitUrl == null) {
            return
        }

        if (Utils.isAvatarImageUrl(hitUrl)) {
            return
        }

        // An image inside a link gets image items now; the link's own href arrives later through
        // requestFocusNodeHref, which posts a message with a "url" entry to mHandler.
        if (hit.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            if (Utils.isAwardImageUrl(hitUrl) || Utils.isHonorImageUrl(hitUrl)) {
                return
            }
            browserRepository.hitImageUrl = hitUrl
            browserRepository.hitUrl = hitUrl
            addImagePoints = true
            addContextMenuImagesPoints()
            webView.requestFocusNodeHref(mHandler.obtainMessage())
        } else {
            val serverService = ServerService(requireContext())
            // Profile links get no items from this branch.
            if (!serverService.isProfileUrl(hitUrl)) {
                browserRepository.hitUrl = hitUrl
                addContextMenuDefaultPoints()
                showContextMenu()
            }
        }
    }

    private fun addContextMenuImagesPoints() {
        contextMenu?.add(
            BROWSER_GROUP_ID,
            BROWSER_IMAGE_LINK_COPY,
            BROWSER_IMAGE_LINK_COPY,
            R.string.browser_image_link_copy
        )
        contextMenu?.add(
            BROWSER_GROUP_ID,
            BROWSER_IMAGE_LINK_NEW_TAB,
            BROWSER_IMAGE_LINK_NEW_TAB,
            R.string.browser_image_link_new_tab
        )
    }

    private fun addContextMenuDefaultPoints() {
        contextMenu?.add(
            BROWSER_GROUP_ID,
            BROWSER_LINK_COPY,
            BROWSER_LINK_COPY,
            R.string.browser_link_copy
        )
        contextMenu?.add(
            BROWSER_GROUP_ID,
            BROWSER_LINK_NEW_TAB,
            BROWSER_LINK_NEW_TAB,
            R.string.browser_link_new_tab
        )

        contextMenu?.add(
            BROWSER_GROUP_ID,
            BROWSER_LINK_DEFAULT_BROWSER,
            BROWSER_LINK_DEFAULT_BROWSER,
            R.string.browser_link_default_browser
        )
    }

    /**
     * Inflates browser_link_menu into the menu saved by onCreateContextMenu; does nothing when the
     * fragment has no activity.
     */
    fun showContextMenu() {
        val inflater: MenuInflater? = activity?.menuInflater
        inflater?.inflate(R.menu.browser_link_menu, contextMenu)
    }

    /**
     * Handler to dispatch some async task when context menu is shown.
     */
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val hitUrl = msg.data["url"].toString()
            val serverService = ServerService(requireContext().applicationContext)
            if (serverService.isProfileUrl(hitUrl)) {
                return;
            }
            // When the href equals the image URL, the press was on a bare image, so only the
            // default-browser item is added; otherwise the full link items are added and hitUrl
            // becomes the href.
            if (hitUrl == browserRepository.hitImageUrl) {
                contextMenu?.add(
                    BROWSER_GROUP_ID,
                    BROWSER_LINK_DEFAULT_BROWSER,
                    BROWSER_LINK_DEFAULT_BROWSER,
                    R.string.browser_link_default_browser
                )
                showContextMenu()
            } else {
                addContextMenuDefaultPoints()
                browserRepository.hitUrl = hitUrl
                showContextMenu()
            }
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        super.onContextItemSelected(item)
        // Image copy takes its URL from a fresh hit test, while every other action reads the URLs
        // stored in browserRepository.
        val result = webView.hitTestResult
        val url = result.extra
        when (item.itemId) {
            BROWSER_IMAGE_LINK_COPY -> {
                Utils.saveTextToClipboard(
                    requireContext().applicationContext,
                    "url",
                    url
                )
                Utils.showToast(
                    this.context?.applicationContext,
                    getString(R.string.linc_copied)
                )
            }
            // Internal image URLs open in a new tab; any other image URL shows a warning and opens
            // in the default browser.
            BROWSER_IMAGE_LINK_NEW_TAB   -> {
                if (BrowserUtils.checkTornUrl(browserRepository.hitImageUrl)) {
                    viewModel.addNewTab(browserRepository.hitImageUrl!!)
                } else {
                    Utils.showToast(
                        this.context?.applicationContext,
                        getString(R.string.browser_link_external_url_warning),
                    )
                    viewModel.openInDefaultBrowser(browserRepository.hitImageUrl!!)
                }
            }
            BROWSER_LINK_COPY   -> {
                Utils.saveTextToClipboard(
                    requireContext().applicationContext,
                    "url",
                    browserRepository.hitUrl
                )
                Utils.showToast(
                    this.context?.applicationContext,
                    getString(R.string.linc_copied)
                )
            }
            // Unlike images, an external link here only shows the warning and is not opened.
            BROWSER_LINK_NEW_TAB   -> {
                if (BrowserUtils.checkTornUrl(browserRepository.hitUrl)) {
                    viewModel.addNewTab(browserRepository.hitUrl)
                } else {
                    Utils.showToast(
                        this.context?.applicationContext,
                        getString(R.string.browser_link_external_url_warning),
                    )
                }
            }
            BROWSER_LINK_DEFAULT_BROWSER -> {
                // Opens the link through the login url so the session carries over
                lifecycleScope.launch {
                    viewModel.openInDefaultBrowser(
                        webAuthService.getLoginUrl(
                            BrowserUtils.getInstance(context?.applicationContext)
                                .getUriFromUrl(browserRepository.hitUrl)
                        )
                    )
                }
            }
        }

        // Clears both stored URLs after any item, so the next long press starts clean; returning
        // true marks every item as handled.
        browserRepository.hitUrl = ""
        browserRepository.hitImageUrl = ""
        return true
    }

    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate if the process is
    // killed and restarted.
    public override fun onSaveInstanceState(savedInstanceState: Bundle) {
        Log.d(TAG, "onSaveInstanceState: ")
        // The keys "url" and "tabData" must match the ones onCreate reads.
        savedInstanceState.putString("url", url)
        Log.d(TAG, "onSaveInstanceState: " + Gson().toJson(tabData))
        savedInstanceState.putString("tabData", Gson().toJson(tabData))
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Custom WebView overriding scroll and touch callbacks to control pull-to-refresh
     * of the parent [PullRefreshLayout].
     */
    class CustomWebView(context: Context?, attrs: AttributeSet?):
        WebView(context!!, attrs) {
        /**
         * Each new touch sequence starts with pull-to-refresh turned off; only onOverScrolled
         * turns it back on.
         */
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            val parent = parent
            if (parent is PullRefreshLayout) {
                if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                    parent.isEnabled = false
                }
            }
            return super.onTouchEvent(ev)
        }

        override fun onOverScrolled(
            scrollX: Int,
            scrollY: Int,
            clampedX: Boolean,
            clampedY: Boolean
        ) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
            // The check needs the content to still scroll downward while the vertical overscroll
            // is clamped.
            val overScrolledAtTop: Boolean = canScrollVertically(1) && clampedY
            val parent = parent
            if (parent is PullRefreshLayout) {
                // The refresh layout is enabled only near the top. At scrollY 0 with clampedY set,
                // it turns on; at scrollY 500 it stays off until the next touch turns it off again
                // anyway.
                if (overScrolledAtTop && scrollY <= 10) {
                    overScrollMode = OVER_SCROLL_NEVER
                    parent.isEnabled = true
                    overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS
                }
            }
        }
    }

    /**
     * Added SwipeRefreshLayout functionality to the app and its work through very custom
     * [CustomWebView.onTouchEvent] and [CustomWebView.onOverScrolled] listeners.
     * Please don't touch.
     */
    class PullRefreshLayout : SwipeRefreshLayout {
        constructor(context: Context) : super(context)
        constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
        override fun setOnChildScrollUpCallback(callback: OnChildScrollUpCallback?) {
            // Any callback passed in is ignored and replaced by this one; returning true tells the
            // layout that the child can scroll up, which blocks the refresh.
            super.setOnChildScrollUpCallback(OnChildScrollUpCallback { parent, child ->
                when (child) {
                    is CustomWebView -> {
                        (child.canScrollVertically(-1) && child.scrollY > 0) || (!child.canScrollVertically(-1) && child.scrollY == 0)
                    }
                    else -> {
                        // Children other than CustomWebView always block the refresh gesture.
                        true
                    }
                }
            })
        }
    }

    // Interface class for communication with the website.
    inner class WebAppInterface {
        /**
         * Used For copying text to the clip board from website
         */
        @JavascriptInterface
        fun copyToClipboard(text: String?) {
            // Called by page script on a WebView background thread; requireContext throws if the
            // fragment has been detached by then.
            val clipboard: ClipboardManager =
                requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            val clip: ClipData = ClipData.newPlainText("TORN", text)
            clipboard.setPrimaryClip(clip)
        }
    }

}
