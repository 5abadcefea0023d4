/*
 * Hosts one browser tab: a lazily created WebView is shown through a Compose AndroidView with a
 * progress overlay that is fed by progressState. The url and tabData are written to the
 * saved-state bundle and read back in onCreate, so both must be set before onCreate, onCreateView
 * or onSaveInstanceState reads them. onViewStateRestored builds the repositories and may launch a
 * login load. A long-press stores the touched link in browserRepository, and onContextItemSelected
 * acts on it and then clears it. onResume and onPause resume or pause the WebView and register or
 * unregister it for context menus.
 */
package app.browser

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import androidx.fragment.app.c0_2
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.room.I_2
import app.browser3.BrowserTabs
import app.browser3.ToastUtils
import app.core.SessionTokenRefresher
import app.core.TornUrls
import app.handler.MainHandler
import app.logging.AppLoggerHolder
import app.work.CallbackAdapter
import net.jalvovia.client.HttpSender
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.data.TabData
import com.lanvaria.tornv2301860.database.AppDatabase
import com.lanvaria.tornv2301860.db.shared.data.SettingsData
import com.lanvaria.tornv2301860.db.shared.repository.BrowserRepository
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.model.BrowserViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BrowserTabFragment : Fragment() {

    companion object

    lateinit var sharedPreferences: SessionTokenRefresher
    lateinit var settings: SettingsData
    lateinit var db: AppDatabase
    lateinit var sessionManager: BrowserTabs
    /**
     * Copied from tabData.intID in onCreate.
     */
    var tabId: Long = 0
    lateinit var tabData: TabData
    var isReady = false
    /**
     * Holds the menu from the latest onCreateContextMenu, so that addContextMenuItems and
     * inflateMenu add to that same menu.
     */
    var contextMenu: ContextMenu? = null
    var isFirstLoad = false
    /**
     * Restored in onCreate when the bundle has it; otherwise it must be assigned before
     * onCreateView, or the read throws UninitializedPropertyAccessException.
     */
    lateinit var url: String

    /**
     * Writable by other code; renderContent collects the read-only view below and shows the
     * overlay for every value except 100.
     */
    val progressState: MutableStateFlow<Int> = MutableStateFlow(0)
    private val progress: StateFlow<Int> = progressState.asStateFlow()

    /**
     * Both lateinit fields must be initialized here; tabData is stored as JSON so that onCreate
     * can rebuild it with Gson.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        AppLoggerHolder.log()
        outState.putString("url", url)
        Gson().toJson(tabData)
        AppLoggerHolder.mark()
        outState.putString("tabData", Gson().toJson(tabData))
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs after the view exists and creates the helpers that the context-menu code reads later,
     * browserRepository above all. The login coroutine starts only when the arguments have
     * needsAuth set to true and a non-null encodedPath; otherwise nothing is launched.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        AppLoggerHolder.log()
        super.onViewStateRestored(savedInstanceState)
        sharedPreferences = SessionTokenRefresher(requireContext().applicationContext)
        // created without keeping the instance
        HttpSender(requireContext().applicationContext)
        db = AppDatabase.getAppDatabase(requireContext())
        sessionManager = BrowserTabs.getInstance(requireContext().applicationContext)
        HttpSender(requireContext())
        TornUrls(requireContext())
        SettingsRepository(requireContext())
        browserRepository = BrowserRepository(
            requireContext().applicationContext
        )

        arguments?.let { args ->
            if (args.getBoolean("needsAuth", false)) {
                val encodedPath = args.getString("encodedPath")
                AppLoggerHolder.mark()
                encodedPath?.let {
                    lifecycleScope.launch { LoadLoginUrlCoroutine(this@BrowserTabFragment, it).run() }
                }
            }
        }
    }

    /**
     * Keeps hitUrl and hitImageUrl between building the context menu and handling the chosen item.
     */
    lateinit var browserRepository: BrowserRepository

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        webView?.destroy()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Settings are read again each time the view is created, before composition starts.
        settings = SettingsRepository(requireContext()).read()

        return ComposeView(requireContext()).apply {
            setContent { renderContent(url) }
        }
    }

    private var valueCallback: ValueCallback<*>? = null

    /**
     * Keyed to the activity, so every fragment in that activity gets the same BrowserViewModel.
     */
    val viewModel: BrowserViewModel by lazy {
        ViewModelProvider(requireActivity())[BrowserViewModel::class.java]
    }
    val webView: ScrollAwareWebView? by lazy {
        // null when no usable WebView is installed
        try {
            ScrollAwareWebView(requireContext())
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Shows a centered message and returns early when no WebView could be created. Otherwise it
     * wraps the single shared WebView in an AndroidView and overlays progress.
     */
    @Composable
    fun renderContent(url: String) {
        val progressValue by progress.collectAsState()
        val isLoading = remember { mutableStateOf(false) }
        // Starts as false, because isLoading is never changed before this copy is taken.
        var localIsLoading by remember { mutableStateOf(isLoading.value) }
        val view = webView
        if (view == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "Unable to load browser.\nPlease update WebView in Google Play Store and restart the app.",
                    modifier = Modifier.padding(16.dp),
                    textAlign = TextAlign.Center
                )
            }
            return
        }
        // Remembered per view, fragment and url. The factory ignores ctx and returns the existing
        // WebView after initSettings has configured it with the url.
        val factory = remember(view, this, url) {
            { ctx: Context ->
                ScrollAwareWebView.initSettings(view, this, localIsLoading, url)
                view
            }
        }

        // The flag makes requestFocus happen only on the first update call: the first call sees
        // false, focuses and sets true, and later recompositions skip it.
        val update = remember {
            { webView: WebView ->
                if (!localIsLoading) {
                    webView.requestFocus()
                    localIsLoading = true
                }
            }
        }

        Box(modifier = Modifier.fillMaxSize()) {
            AndroidView(
                factory = factory,
                modifier = Modifier.fillMaxSize(),
                update = update
            )

            Box(modifier = Modifier.fillMaxWidth().align(Alignment.Center)) {
                // Nothing is drawn when progressValue is exactly 100; any other value, including
                // the initial 0, is passed to I_2.b.
                if (progressValue != 100) {
                    I_2.b(progressValue)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keys missing from the bundle leave the earlier values in place; on a first creation
        // there is no bundle at all.
        savedInstanceState?.let { state ->
            state.getString("url")?.let {
                this@BrowserTabFragment.url = it
            }
            val tabDataJson = state.getString("tabData")
            AppLoggerHolder.log()
            tabDataJson?.let {
                tabData = Gson().fromJson(it, object : TypeToken<TabData>() {}.type)
            }
        }
        // When there is no saved state, tabData must already have been assigned by the creator, or
        // this read throws.
        tabId = tabData.intID
    }

    /**
     * Sorts the long-pressed target into an image-link menu, a link menu or no menu. The target is
     * kept in browserRepository for onContextItemSelected.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val view = webView ?: return
        this.contextMenu = menu
        val hitTestResult = view.hitTestResult
        val extra = hitTestResult.extra
        // Assigned before any early return, so a press with no extra leaves hitUrl null.
        browserRepository.hitUrl = extra

        if (extra == null) return
        // Avatar and default profile pictures get no menu at all.
        for (href in listOf("avatars.torn.com", "/profile_girl.jpg", "/profile_man.jpg")) {
            if (extra.contains(href, ignoreCase = true)) return
        }
        when (hitTestResult.type) {
            WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                // Award and honor images also get no menu.
                if (extra.contains("awardimages.torn.com") ||
                    extra.contains("/images/honors/")
                ) return
                browserRepository.hitImageUrl = (extra)
                browserRepository.hitUrl = (extra)
                contextMenu?.add(Menu.FIRST, 20, 20, R.string.imgphotos)
                contextMenu?.add(Menu.FIRST, 21, 21, R.string.openimageinnewtab)
                // Asks the WebView to deliver the focused node's href as a message to handler.
                view.requestFocusNodeHref(handler.obtainMessage())
            }
            else -> {
                // Any other hit gets items 10 to 12 and the context_menu resource, unless it is a
                // profile link.
                val tornUrls = TornUrls(requireContext())
                if (tornUrls.isProfileLink(extra)) return
                browserRepository.hitUrl = (extra)
                addContextMenuItems()
                inflateMenu()
            }
        }
    }

    /**
     * The IDs 10, 11 and 12 must match the branches in onContextItemSelected; each item's order
     * equals its ID.
     */
    fun addContextMenuItems() {
        contextMenu?.add(Menu.FIRST, 10, 10, R.string.copylinktoclipboard)
        contextMenu?.add(Menu.FIRST, 11, 11, R.string.openlinkinnewtab)
        contextMenu?.add(Menu.FIRST, 12, 12, R.string.openinchrometabs)
    }

    fun inflateMenu() {
        // Does nothing when the fragment has no activity.
        activity?.menuInflater?.inflate(R.menu.context_menu, contextMenu)
    }

    /**
     * A null link or a URI without a host gives false. A subdomain passes the dot-prefixed suffix
     * check, while a host that only ends in the same letters without the dot fails.
     */
    private fun isTornHost(link: String?): Boolean {
        val host = link?.let { Uri.parse(it).host } ?: return false
        return host.equals("torn.com", ignoreCase = true) ||
            host.endsWith(".torn.com", ignoreCase = true)
    }

    /**
     * Acts on the chosen item and then clears the stored hit URLs whatever the ID was.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        super.onContextItemSelected(item)
        val view = this.webView

        // Read fresh from the WebView, so it can differ from the stored hitUrl; any exception
        // becomes null.
        val hrefUrl: String? = try {
            view?.hitTestResult?.extra
        } catch (e: Exception) {
            null
        }

        when (item.itemId) {
            // Copies the stored hitUrl.
            10 -> {
                ToastUtils.copyToClipboard(
                    requireContext().applicationContext,
                    "url",
                    browserRepository.hitUrl
                )
                ToastUtils.showToast(
                    context?.applicationContext,
                    getString(R.string.copiedtoclipboard)
                )
            }
            // Copies the current hit-test extra, not the stored hitImageUrl.
            20 -> {
                ToastUtils.copyToClipboard(
                    requireContext().applicationContext,
                    "url",
                    hrefUrl
                )
                ToastUtils.showToast(
                    context?.applicationContext,
                    getString(R.string.copiedtoclipboard)
                )
            }
            // Opens a new tab only for hosts that pass isTornHost; other links only get a toast.
            11 -> {
                if (isTornHost(browserRepository.hitUrl)) {
                    this@BrowserTabFragment.viewModel.addNewTab(
                        browserRepository.hitUrl
                    )
                } else {
                    ToastUtils.showToast(
                        context?.applicationContext,
                        getString(R.string.cannotopenoutsidelinks)
                    )
                }
            }
            // Hands the link off to OpenInBrowserCoroutine on the fragment's lifecycle scope.
            12 -> {
                browserRepository.hitUrl
                lifecycleScope.launch { OpenInBrowserCoroutine(this@BrowserTabFragment).run() }
            }
            // hitImageUrl is set in the image branch that adds this item, so it is non-null when
            // this runs.
            21 -> {
                if (isTornHost(browserRepository.hitImageUrl)) {
                    this@BrowserTabFragment.viewModel.addNewTab(browserRepository.hitImageUrl!!)
                } else {
                    ToastUtils.showToast(
                        context?.applicationContext,
                        getString(R.string.cannotopenoutsidelinks)
                    )
                    this@BrowserTabFragment.viewModel.openInDefaultBrowser(browserRepository.hitImageUrl!!)
                }
            }
            else -> {}
        }
        // Resetting both to empty strings keeps a stale target from reaching the next menu.
        browserRepository.hitUrl = ("")
        browserRepository.hitImageUrl = ("")
        // Returning true marks the selection as handled.
        return true
    }


    /**
     * Pauses the WebView and unregisters it, which mirrors onResume; a null WebView skips both.
     */
    override fun onPause() {
        if (webView != null) {
            webView!!.title
            AppLoggerHolder.log()
            webView!!.onPause()
            unregisterForContextMenu(webView as View)
        }
        super.onPause()
    }

    /**
     * Registration is what makes a long-press on the WebView call onCreateContextMenu.
     */
    override fun onResume() {
        super.onResume()
        if (webView != null) {
            webView!!.onResume()
            registerForContextMenu(webView as View)
            webView!!.requestFocus()
        }
    }

    /**
     * Created with the fragment on the main looper; it receives the href message requested in
     * onCreateContextMenu.
     */
    val handler = MainHandler(this, Looper.getMainLooper(), 1)

    /**
     * Registered in a property initializer, so registration happens while the fragment is being
     * constructed, before it is created, as registerForActivityResult requires.
     */
    private val filePickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            c0_2(4),
            CallbackAdapter(this)
        )
}
