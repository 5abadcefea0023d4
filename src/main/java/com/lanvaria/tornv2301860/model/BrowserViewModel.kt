/*
 * Runs the browser of the app screen. The tab list lives in activity.tabList, which the pager
 * adapter shows. This class changes it through the adapter and copies each change into the
 * configuration BrowserUtils saves. The selected tab is a position in selectedTabIndex, and its
 * fragment is looked up in the fragment manager by the tag "f" plus the tab's intID, which
 * supplies currentWebView. Toolbar items form an immutable list that is replaced through copy on
 * each change, and the URL manager and bottom sheet are driven by flags and the sheet state passed
 * in.
 */
package com.lanvaria.tornv2301860.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.WebView
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.data.RedirectObject
import com.lanvaria.tornv2301860.data.TabData
import com.lanvaria.tornv2301860.data.ToolbarItem
import com.lanvaria.tornv2301860.db.shared.repository.SystemRepository
import com.lanvaria.tornv2301860.enums.BottomModalSheetState
import com.lanvaria.tornv2301860.enums.ToolbarItems
import com.lanvaria.tornv2301860.fragments.BrowserTabFragment
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.ui.screens.AppScreenEventEffect
import com.lanvaria.tornv2301860.utils.BrowserUtils
import com.lanvaria.tornv2301860.utils.Utils
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Controls the browser of the app screen: the tabs of [GeneralActivity.tabList] (shown by the
 * activity's pager adapter and saved through [BrowserUtils]), the selected tab's WebView, the
 * toolbar, the URL manager and the bottom sheet.
 */
@OptIn(ExperimentalMaterialApi::class)
class BrowserViewModel(
    var activity: GeneralActivity,
    private val redirectObject: StateFlow<RedirectObject>,
    var coroutineScope: CoroutineScope,
    var bottomModalSheetState: ModalBottomSheetState,
) : ViewModel() {
    /**
     * Public, so other code can read the current server URLs through it.
     */
    val serverService = ServerService(activity)
    private val browserUtils = BrowserUtils.getInstance(activity.applicationContext)

    /**
     * Null until a tab registers its WebView; the toolbar actions call it with ?. and do nothing
     * until then.
     */
    private val _currentWebView = MutableStateFlow<WebView?>(null)
    val currentWebView: StateFlow<WebView?> = _currentWebView.asStateFlow()

    private val _currentBrowserTabFragment = MutableStateFlow<BrowserTabFragment?>(null)
    val currentBrowserTabFragment: StateFlow<BrowserTabFragment?> = _currentBrowserTabFragment.asStateFlow()

    private val _selectedTabIndex = MutableStateFlow(0)
    val selectedTabIndex: StateFlow<Int> = _selectedTabIndex.asStateFlow()

    private val _showUrlManager = MutableStateFlow(false)
    val showUrlManager: StateFlow<Boolean> = _showUrlManager.asStateFlow()

    private val _bottomModalSheetContent = MutableStateFlow(BottomModalSheetState.NONE)
    val bottomModalSheetContent: StateFlow<BottomModalSheetState> = _bottomModalSheetContent.asStateFlow()

    /** Last progress the selected WebView reported. */
    var webViewProgress: Int = 0

    val itemIconSize: Dp = 45.dp

    private var openDrawer: (Boolean) -> Unit = {}
    private var closeDrawer: () -> Unit = {}

    /**
     * BACK and FORWARD start disabled until updateSelectedTabIndex reads the WebView's history.
     * CLOSE_TAB starts hidden and gets its real visibility from updateCloseButton in init.
     */
    private val _toolbarItems = MutableStateFlow(
        listOf(
            ToolbarItem(ToolbarItems.BACK, R.drawable.toolbar_arrow_back, isEnabled = false, isVisible = true) {
                currentWebView.value?.goBack()
            },
            ToolbarItem(ToolbarItems.FORWARD, R.drawable.toolbar_arrow_forward, isEnabled = false, isVisible = true) {
                currentWebView.value?.goForward()
            },
            ToolbarItem(ToolbarItems.URL_MANAGER, R.drawable.toolbar_url_manager, isEnabled = true, isVisible = true) {
                showUrlManager()
            },
            ToolbarItem(ToolbarItems.CLOSE_TAB, R.drawable.toolbar_close_tab, isEnabled = true, isVisible = false) {
                removeSelectedTab()
            },
            ToolbarItem(ToolbarItems.NOTIFICATION_SOUND, R.drawable.toolbar_notification_sound, isEnabled = true, isVisible = true) {
                // Both drawer buttons call the same lambda, with false here and true for settings.
                openDrawer(false)
            },
            ToolbarItem(ToolbarItems.SETTINGS, R.drawable.toolbar_settings, isEnabled = true, isVisible = true) {
                openDrawer(true)
            },
        )
    )
    val toolbarItems: StateFlow<List<ToolbarItem>> = _toolbarItems.asStateFlow()

    /** Relative URL field of the URL manager starts from the selected tab's page. */
    val checkedCurrentUrl: String
        get() = currentBrowserTabFragment.value?.url ?: ""

    init {
        // The saved tabs come back on start; BrowserUtils gives one default tab when none is saved.
        // Each gets its pager item id here, before the pager asks for it.
        if (activity.tabList.isEmpty()) {
            // Filled only when the activity has no tabs yet, so tabs the activity already holds
            // are kept. Each restored tab gets a random intID.
            browserUtils.tabList.tabConfigurationList.forEach {
                activity.tabList.add(TabData(intID = Random().nextInt().toLong(), url = it.url, name = it.name, id = it.id))
            }
        }
        // Sets the close button's visibility from the restored tab count.
        updateCloseButton()
    }

    fun setOpenDrawer(openDrawer: (Boolean) -> Unit) {
        this.openDrawer = openDrawer
    }

    fun setCloseDrawer(closeDrawer: () -> Unit) {
        this.closeDrawer = closeDrawer
    }

    /**
     * Null when there is no tab at that position or its fragment has not been created yet.
     */
    private fun tabFragment(tab: TabData?): BrowserTabFragment? =
        tab?.let { activity.supportFragmentManager.findFragmentByTag("f${it.intID}") as? BrowserTabFragment }

    /** A tab's WebView becomes the current one only when that tab is the selected one. */
    fun setCurrentWebView(webView: WebView) {
        val fragment = tabFragment(activity.tabList.getOrNull(selectedTabIndex.value))
        // Compares by identity. When the selected tab's fragment is not found yet, the WebView is
        // accepted anyway.
        if (fragment == null || fragment.webView === webView) {
            _currentWebView.value = webView
            _currentBrowserTabFragment.value = fragment
        }
    }

    fun updateSelectedTabIndex(index: Int) {
        _selectedTabIndex.value = index
        // The index is stored even when the fragment is missing; then the WebView and the toolbar
        // keep their old values.
        val fragment = tabFragment(activity.tabList.getOrNull(index)) ?: return
        _currentBrowserTabFragment.value = fragment
        _currentWebView.value = fragment.webView
        // Back and forward follow the new tab's history.
        updateToolbarActiveStatus(ToolbarItems.BACK, fragment.webView.canGoBack())
        updateToolbarActiveStatus(ToolbarItems.FORWARD, fragment.webView.canGoForward())
    }

    fun addNewTab(url: String) {
        // The name counts from the current size: with 3 tabs the new one is "Tab 4".
        val tabData = TabData(url = url, name = "Tab ${activity.tabList.size + 1}")
        // The configuration is saved and the new last tab selected only when the adapter accepts
        // the tab.
        if (activity.browserPagerAdapter.addTab(tabData)) {
            browserUtils.updateBrowserConfiguration(BrowserUtils.ADD_TAB, tabData.toConfiguration(), -1)
            updateCloseButton()
            _selectedTabIndex.value = activity.tabList.size - 1
        }
    }

    /** The URL manager's "open in new tab". */
    fun openNewTab(url: String?) {
        url?.let { addNewTab(it) }
        hideUrlManager()
    }

    /** The last tab stays. */
    fun removeTab(position: Int) {
        // Also ignores positions outside the list.
        if (activity.tabList.size <= 1 || position !in activity.tabList.indices) return
        val tabData = activity.tabList[position]
        activity.browserPagerAdapter.removeTab(position)
        // The saved entry is removed by id before REMOVE_TAB is written.
        browserUtils.tabList.tabConfigurationList.removeAll { it.id == tabData.id }
        browserUtils.updateBrowserConfiguration(BrowserUtils.REMOVE_TAB, null, -1)
        val selected = selectedTabIndex.value
        // The selection keeps pointing at the same tab. With selected 3, removing 1 gives 2. With
        // 3 tabs, selected 2 and removing 2 gives 2, capped to the new last index 1.
        val newIndex = (if (position < selected) selected - 1 else selected).coerceAtMost(activity.tabList.size - 1)
        updateCloseButton()
        _selectedTabIndex.value = newIndex
        // Also moves currentWebView and the back/forward state to the new tab.
        updateSelectedTabIndex(newIndex)
    }

    fun removeSelectedTab() {
        removeTab(selectedTabIndex.value)
    }

    /** Saves the tab's page and title and refreshes its label in the tab strip. */
    fun updateTab(tabData: TabData) {
        // Tabs are matched by intID; a tab no longer in the list is ignored.
        val position = activity.tabList.indexOfFirst { it.intID == tabData.intID }
        if (position == -1) return
        activity.tabList[position] = tabData
        val saved = browserUtils.tabList.tabConfigurationList.indexOfFirst { it.id == tabData.id }
        // A tab without a saved entry changes only in memory.
        if (saved != -1) {
            browserUtils.updateBrowserConfiguration(BrowserUtils.UPDATE_TAB, tabData.toConfiguration(), saved)
        }
        // Redraws only that tab's label in the pager.
        activity.browserPagerAdapter.notifyItemChanged(position)
    }

    fun updateTabTitle(tabData: TabData, title: String) {
        // Changes the passed object itself before it replaces the list entry.
        tabData.name = title
        updateTab(tabData)
    }

    private fun TabData.toConfiguration() = BrowserUtils.TabConfiguration(id, name, url)

    fun updateCloseButton() {
        _toolbarItems.value = _toolbarItems.value.map {
            // Visible only with more than one tab, matching the guard in removeTab.
            if (it.type == ToolbarItems.CLOSE_TAB) it.copy(isVisible = activity.tabList.size > 1) else it
        }
    }

    fun updateToolbarActiveStatus(type: ToolbarItems, isEnabled: Boolean) {
        _toolbarItems.value = _toolbarItems.value.map {
            if (it.type == type) it.copy(isEnabled = isEnabled) else it
        }
    }

    /** Replaces the item of the same type; a new one goes before the notification button. */
    fun updateToolbarItem(item: ToolbarItem) {
        val items = _toolbarItems.value.toMutableList()
        val position = items.indexOfFirst { it.type == item.type }
        if (position != -1) {
            items[position] = item
        } else {
            // With the default list, NOTIFICATION_SOUND is at index 4, so the new item goes to 4
            // and the notification button moves to 5. Without that button, -1 becomes 0 and the
            // item goes first.
            items.add(items.indexOfFirst { it.type == ToolbarItems.NOTIFICATION_SOUND }.coerceAtLeast(0), item)
        }
        _toolbarItems.value = items
    }

    fun showUrlManager() {
        _showUrlManager.value = true
    }

    fun hideUrlManager() {
        _showUrlManager.value = false
    }

    fun openInDefaultBrowser(url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun openInDefaultApp(url: String) {
        // Unlike openInDefaultBrowser, this adds FLAG_ACTIVITY_NEW_TASK.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun copyCurrentTabUrl() {
        // Copies an empty string when there is no WebView or no URL.
        Utils.saveTextToClipboard(activity.applicationContext, "url", currentWebView.value?.url ?: "")
        Utils.showToast(activity.applicationContext, activity.getString(R.string.linc_copied))
    }

    fun showDonatorBottomSheetFragment() = showBottomModalSheet(BottomModalSheetState.DONATOR)

    private fun showBottomModalSheet(content: BottomModalSheetState) {
        // The content is set before the sheet animates in, so it opens on the right content.
        _bottomModalSheetContent.value = content
        coroutineScope.launch { bottomModalSheetState.show() }
    }

    fun hideBottomModalSheet() {
        // Only hides the sheet; the last content value stays in bottomModalSheetContent.
        coroutineScope.launch { bottomModalSheetState.hide() }
    }

    /** The Samsung zoom info is not shown again. */
    fun confirmSamsungInfo() {
        SystemRepository(activity).samsungInfoDisabled = true
    }

    /** On a Samsung device the zoom info shows on the first launch, unless it was turned off. */
    fun showSamsungInfoOnFirstLaunch() {
        val system = SystemRepository(activity)
        // Shows only when the manufacturer string matches "samsung" ignoring case and neither
        // samsungInfoFirstLunch nor samsungInfoDisabled is set.
        if (!Build.MANUFACTURER.equals("samsung", true) || system.samsungInfoFirstLunch || system.samsungInfoDisabled) return
        // The flag is set before the sheet shows, so it shows at most once.
        system.samsungInfoFirstLunch = true
        showBottomModalSheet(BottomModalSheetState.SAMSUNG)
    }

    /** While the bottom sheet is open, the page is hidden from accessibility services. */
    fun setWebViewAccessibility(enabled: Boolean) {
        // NO_HIDE_DESCENDANTS hides the WebView and everything inside it; AUTO gives it back.
        currentWebView.value?.importantForAccessibility =
            if (enabled) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    /** Acts on the last event of [GeneralViewModel] (see [AppScreenEventEffect]). */
    fun setRedirect(
        generalViewModel: GeneralViewModel,
        notificationViewModel: NotificationViewModel,
        scope: CoroutineScope,
        appViewModel: AppViewModel,
        context: Context,
        generalEvents: State<GeneralActivityEvents?>,
        redirectObject: State<RedirectObject?>,
        scaffoldState: ScaffoldState,
    ) {
        // The effect runs in the scope passed in, not in coroutineScope, so it ends when that
        // scope is cancelled.
        scope.launch(
            block = AppScreenEventEffect(
                this, generalViewModel, notificationViewModel, scope, appViewModel, context,
                generalEvents, redirectObject, scaffoldState
            )
        )
    }
}
