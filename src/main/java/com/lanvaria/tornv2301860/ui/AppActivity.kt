/*
 * Hosts a tabbed in-app browser: a ViewPager2 of TabFragment pages fed by CollectionPagerAdapter
 * over BrowserUtils' tab list and kept in step with a TabLayout through TabLayoutMediator. Around
 * it sit the toolbar buttons, a right-hand drawer holding app and notification settings, and
 * local-broadcast receivers for snackbars, logout and donator purchases. onCreate wires singletons
 * and views in a fixed order, because later steps read lateinit fields set by earlier ones. After
 * a tab is added or removed, handleCloseTabButton and toggleTabListVisibility make the close
 * button and tab strip match the tab count. Edits to notification settings come back through the
 * ItemSettingsCallback methods, which push changes to the API and save the whole list as JSON.
 */
package com.lanvaria.tornv2301860.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.adapters.CollectionPagerAdapter
import com.lanvaria.tornv2301860.adapters.NotificationsSettingListAdapter
import com.lanvaria.tornv2301860.database.AppDatabase
import com.lanvaria.tornv2301860.enums.RedirectUrl
import com.lanvaria.tornv2301860.enums.TornSounds
import com.lanvaria.tornv2301860.fragments.AdminBottomSheetFragment
import com.lanvaria.tornv2301860.fragments.DonatorBottomSheetFragment
import com.lanvaria.tornv2301860.fragments.TabFragment
import com.lanvaria.tornv2301860.model.NotificationViewModel
import com.lanvaria.tornv2301860.models.NotificationModel
import com.lanvaria.tornv2301860.db.shared.repository.BrowserRepository
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.services.APIService
import com.lanvaria.tornv2301860.services.AppStartService
import com.lanvaria.tornv2301860.services.BillingService
import com.lanvaria.tornv2301860.services.BroadcastService
import com.lanvaria.tornv2301860.services.DialogService
import com.lanvaria.tornv2301860.services.NotificationConfigurationService
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.services.SnackBarService
import com.lanvaria.tornv2301860.services.TimeUsageService
import com.lanvaria.tornv2301860.services.UserService
import com.lanvaria.tornv2301860.services.WebAuthService
import com.lanvaria.tornv2301860.services.VotingService
import com.lanvaria.tornv2301860.ui.views.AppSettings
import com.lanvaria.tornv2301860.ui.views.RightDrawer
import com.lanvaria.tornv2301860.utils.AdminUtils
import com.lanvaria.tornv2301860.utils.BrowserUtils
import com.lanvaria.tornv2301860.utils.BrowserUtils.TabConfiguration
import com.lanvaria.tornv2301860.utils.FilesUtil
import com.lanvaria.tornv2301860.utils.NetworkUtil
import com.lanvaria.tornv2301860.utils.RequestHandler
import com.lanvaria.tornv2301860.utils.Utils

import io.sentry.Sentry

import java.io.File
import java.util.Calendar
import java.util.Locale

import kotlin.math.max

import kotlinx.coroutines.runBlocking

import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AppActivity : AppCompatActivity(), NotificationsSettingListAdapter.ItemSettingsCallback {

  /**
   * Owns the pages; positions in this adapter are the tab ids used by closeTab, refreshTabName and
   * the long-press handlers.
   */
  lateinit var collectionPagerAdapter : CollectionPagerAdapter
  lateinit var browserUtils: BrowserUtils
  var logger: Logger = LoggerFactory.getLogger(AppActivity::class.java)
  lateinit var soundService: NotificationViewModel
  var dialogService = DialogService()
  lateinit var votingService: VotingService
  lateinit var donatorBottomSheetFragment: DonatorBottomSheetFragment
  lateinit var settingsRepository: SettingsRepository
  lateinit var billingService: BillingService
  lateinit var apiService: APIService
  lateinit var viewPager: ViewPager2
  lateinit var tabLayout: TabLayout
  /**
   * Time in milliseconds when the copy-URL toast was last shown, starting at 0; copyCurrentTabUrl
   * uses it to limit how often the toast appears.
   */
  var copyLinkTime: Long = 0
  private var rightDrawer: RightDrawer? = null
  private var notificationConfigurationList: List<NotificationModel>? = null
  private var notificationsSettingListAdapter: NotificationsSettingListAdapter? = null
  private var broadcastService: BroadcastService? = null
  internal var appDatabase: AppDatabase? = null
  internal var isUrlManagerActive = false
  /**
   * Holds the latest confirmation dialog so onDestroy can dismiss it while the window still
   * exists; each new dialog replaces the reference.
   */
  internal var alertDialog: AlertDialog? = null
  private lateinit var nCService: NotificationConfigurationService
  private var timeUsageService: TimeUsageService? = null
  private var idleStartTime: Long = 0

  /**
   * Order matters here: settingsRepository, nCService, browserUtils and viewPager must be set
   * before prepareNotificationSettings, prepareBrowserView and checkOrientation read them.
   * tabLayout is first assigned inside prepareBrowserView, which onResume relies on.
   */
  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    registerReceivers()
    setContentView(R.layout.activity_app)
    settingsRepository = SettingsRepository.getInstance(applicationContext)
    nCService = NotificationConfigurationService.getInstance(applicationContext)
    browserUtils = BrowserUtils.getInstance(applicationContext)
    collectionPagerAdapter = CollectionPagerAdapter(this, browserUtils.tabList)
    viewPager = findViewById(R.id.pager)!!
    viewPager.adapter = collectionPagerAdapter
    // Swiping between pages is disabled, so the page changes only through the tab strip or
    // setCurrentItem calls in this class.
    viewPager.isUserInputEnabled = false
    // Keeps up to nine pages on each side of the current one alive, so switching tabs does not
    // rebuild their fragments.
    viewPager.offscreenPageLimit = 9
    soundService = NotificationViewModel(this)
    apiService = APIService(this)
    rightDrawer = RightDrawer(this)
    prepareNotificationSettings()
    AppSettings(this)
    prepareBrowserView()
    prepareDeviceInfo()
    checkOrientation()
    timeUsageService = TimeUsageService(applicationContext)
    billingService = BillingService(applicationContext)
    votingService = VotingService(this)
    votingService.run()
    // Built after votingService.run() because the broadcast service receives that instance.
    broadcastService = BroadcastService(this, votingService)
    broadcastService!!.register()
    AppStartService(this)
    appDatabase = AppDatabase.getAppDatabase(applicationContext)
    // A failure while clearing duplicate history rows is only logged, so it never stops the
    // activity from starting.
    try {
      appDatabase?.browserHistoryDao()?.clearDuplicatedRecords()
    } catch (e: Exception) {
      Log.d(TAG, "onCreate: " + e.message)
    }
  }

  /**
   * timeUsageService.onStart here pairs with onFinish in onPause, so usage time is counted only
   * while the activity is in the foreground.
   */
  public override fun onResume() {
    super.onResume()
    timeUsageService!!.onStart()
    isActive = true
    toggleTabListVisibility()
    handleCloseTabButton()
    isNotificationOpen = false
    val tabsNumber = tabLayout.tabCount
    // Rebinds the close-on-long-press handler for every current tab; the mediator also binds it
    // when it creates each tab.
    for(i in 0 until tabsNumber) {
      setLongPressOnTab(i)
    }
    checkNotificationIntent()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    val data = intent.data
    if (data != null && isWebUri(data)) {
      currentTabFragment.loadUrl(data.toString())
    }
  }

  private fun isWebUri(uri: Uri): Boolean {
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    return (scheme == "http" || scheme == "https") && !uri.host.isNullOrEmpty()
  }

  public override fun onPause() {
    super.onPause()
    isActive = false
    timeUsageService!!.onFinish()
    idleStartTime = System.currentTimeMillis()
  }

  /**
   * Dismisses any open dialog before the window goes away, then undoes exactly the registrations
   * made by registerReceivers and by broadcastService.register in onCreate.
   */
  public override fun onDestroy() {
    super.onDestroy()
    if (alertDialog != null) {
      alertDialog!!.dismiss()
    }
    isActive = false
    unregisterReceivers()
    broadcastService!!.unregister()
  }

  /**
   * Copies the "event" extra into the shared notificationEvent; if the extra is missing, the value
   * stored earlier is kept rather than cleared.
   */
  fun checkNotificationIntent() {
    val intent = intent
    val extras = intent.extras
    if (extras != null) {
      val event = extras.getString("event")
      if (event != null) {
        notificationEvent = event
      }
    }
  }

  /**
   * Each action string here must match the one used by whatever sends the broadcast;
   * unregisterReceivers removes these same four receivers.
   */
  private fun registerReceivers() {
    LocalBroadcastManager.getInstance(this).registerReceiver(
      mMessageReceiver,
      IntentFilter("intent_action_notification_snackbar")
    )
    LocalBroadcastManager.getInstance(this).registerReceiver(
      mLogoutReceiver,
      IntentFilter("intent_action_notification_logout")
    )
    LocalBroadcastManager.getInstance(this).registerReceiver(
      mDonatorBottomSheetReceiver,
      IntentFilter("intent_action_close_donator_bottom_sheet_fragment")
    )
    LocalBroadcastManager.getInstance(this).registerReceiver(
      mDonatorRedirectAfterProductPurchaseReceiver,
      IntentFilter("intent_action_redirect_after_donator_product_purchase")
    )
  }

  private fun unregisterReceivers() {
    LocalBroadcastManager.getInstance(this)
      .unregisterReceiver(mMessageReceiver)
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogoutReceiver)
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mDonatorBottomSheetReceiver)
    LocalBroadcastManager.getInstance(this)
      .unregisterReceiver(mDonatorRedirectAfterProductPurchaseReceiver)
  }

  private fun prepareDeviceInfo() {
    val deviceInfo = findViewById<TextView>(R.id.app_settings_info_device)!!
    val appVersion = findViewById<TextView>(R.id.app_settings_info_app_version)!!
    val appAndroidVersion = findViewById<TextView>(R.id.app_settings_info_app_android_version)!!
    val copyInfoButton = findViewById<View>(R.id.app_settings_info)!!
    appVersion.text = Utils.appInfo
    deviceInfo.text = Utils.deviceInfo
    appAndroidVersion.text = Utils.osInfo
    // A tap copies the combined text from Utils.getInfo to the clipboard and confirms it with a
    // toast.
    copyInfoButton.setOnClickListener(
      object : View.OnClickListener {
        override fun onClick(view: View) {
          Utils.saveTextToClipboard(
            applicationContext,
            "Info", Utils.getInfo()
          )
          Utils.showToast(
            applicationContext,
            "The device and app information were added to clipboard"
          )
        }
      }
    )
  }

  /**
   * A true orientation setting locks the screen to portrait; false lets the sensor rotate it.
   * settings must be non-null, because it is force-unwrapped.
   */
  fun checkOrientation() {
    val settings = settingsRepository.settings
    requestedOrientation =
      if (settings!!.orientation) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR
  }

  /**
   * tabId is the page position captured when the dialog opens. Only the positive button removes
   * the tab and refreshes the toolbar and tab strip; the neutral button just closes the dialog.
   */
  private fun showCloseCurrentTabConfirmation(tabId: Int) {
    alertDialog = MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_AppCompat_Dark)
      .setTitle(R.string.browser_close_tab_title)
      .setMessage(R.string.browser_close_tab_description)
      .setPositiveButton(
        R.string.settings_yes
      ) { di, i ->
        collectionPagerAdapter.removeTab(tabId)
        handleCloseTabButton()
        toggleTabListVisibility()
      }.setNeutralButton(R.string.settings_cancel, null).create()
    alertDialog!!.show()
  }

  /**
   * Removes the page at once with no confirmation; callers must refresh the close button and tab
   * strip themselves, as bindLongPressOnTab does.
   */
  fun closeTab(tabId: Int) {
    collectionPagerAdapter.removeTab(tabId)
  }

  /**
   * Throws if tabConfiguration is null because of the force-unwrap; otherwise returns the
   * adapter's position for it.
   */
  fun getTabIdByTabConfiguration(tabConfiguration: TabConfiguration?): Int {
    return collectionPagerAdapter.getItemPositionByTabConfiguration(tabConfiguration!!)
  }

  fun setLongPressOnTab(position: Int) {
    bindLongPressOnTab(tabLayout.getTabAt(position))
  }

  /**
   * Reads tab.position when the long press happens, not when the handler is bound, so the right
   * tab closes even after earlier tabs were removed.
   */
  private fun bindLongPressOnTab(tab: TabLayout.Tab?) {
    if (tab == null) return
    tab.view.setOnLongClickListener {
      closeTab(tab.position)
      handleCloseTabButton()
      toggleTabListVisibility()

      true
    }
  }

  private fun prepareBrowserView() {
    tabLayout = findViewById(R.id.tabs_layout)!!
    toggleTabListVisibility()
    // The mediator calls this lambda for each page to create its tab. It fetches the BrowserUtils
    // singleton on every call and names the tab from the configuration at the same position.
    TabLayoutMediator(
      tabLayout, viewPager
    ) { tab: TabLayout.Tab, position: Int ->
      val browserUtils = BrowserUtils.getInstance(applicationContext)
      val tabsConfiguration = browserUtils.tabsConfigurationList
      tab.text = tabsConfiguration.getTab(position).name
      bindLongPressOnTab(tab)
    }.attach()
    tabLayout.addOnTabSelectedListener(TabSelectedListener(this))

    val logoutButton = findViewById<View>(R.id.settings_logout_button)!!
    val reportBugButton = findViewById<View>(R.id.app_settings_info_report_bug)!!
    val clearCacheButton = findViewById<View>(R.id.app_settings_info_clear_cache)!!
    val openInDefaultBrowserButton = findViewById<View>(R.id.app_settings_open_in_default_browser)!!
    val sendLogsButton = findViewById<View>(R.id.app_settings_send_logs)!!
    val rightDrawerOpenButton = findViewById<View>(R.id.browser_toolbar_app_settings_button)!!
    val notificationDrawerOpenButton = findViewById<View>(
      R.id.browser_toolbar_notification_settings_button
    )!!
    val backButton = findViewById<View>(R.id.toolbar_arrow_back)!!
    val forwardButton = findViewById<View>(R.id.toolbar_arrow_forward)!!
    val urlManagerButton = findViewById<View>(R.id.toolbar_url_manager)!!
    val tabCloseButton = findViewById<View>(R.id.toolbar_close_current_tab)!!
    val reloadTabButton = findViewById<View>(R.id.toolbar_reload_tab)!!
    val homeButton = findViewById<View>(R.id.toolbar_home_button)!!
    val adminButton = findViewById<View>(R.id.toolbar_admin)!!

    logoutButton.setOnClickListener(mLogoutListener)
    reportBugButton.setOnClickListener(reportBug)
    clearCacheButton.setOnClickListener(clearCache)
    openInDefaultBrowserButton.setOnClickListener(openInDefaultBrowser)
    sendLogsButton.setOnClickListener(sendLogs)
    rightDrawerOpenButton.setOnClickListener(openAppSettings)
    notificationDrawerOpenButton.setOnClickListener(openNotificationSettings)
    backButton.setOnClickListener(browserBackButton)
    backButton.setOnLongClickListener(browserBackButtonLongClick)
    forwardButton.setOnClickListener(browserForwardButton)
    forwardButton.setOnLongClickListener(browserForwardButtonLongClick)
    urlManagerButton.setOnClickListener(OpenUrlManagerClickListener(this))
    tabCloseButton.setOnClickListener(closeCurrentTab)
    reloadTabButton.setOnClickListener(reloadTab)
    homeButton.setOnClickListener(goToHomePage)
    adminButton.setOnClickListener(showAdminSheet)
  }

  /**
   * Does nothing but show a toast when offline. Otherwise it asks the API for the user's
   * subscriptions and, in the callback, opens a new sheet only if none was created yet or the
   * existing one is not visible, so repeated taps do not stack sheets. The response must be
   * non-null because it is force-unwrapped.
   */
  fun showDonatorBottomSheetFragment() {
    if (NetworkUtil.isConnected(applicationContext)) {
      apiService.checkUserSubscriptions(object : RequestHandler.OnResponse {
        override fun onResponse(response: JSONObject?, code: Int) {
          if (!this@AppActivity::donatorBottomSheetFragment.isInitialized || !donatorBottomSheetFragment.isVisible
          ) {
            donatorBottomSheetFragment = DonatorBottomSheetFragment(billingService, response!!)
            donatorBottomSheetFragment.show(supportFragmentManager, "donator_sheet")
          }
        }
      })
    } else {
      Utils.showToast(applicationContext, getString(R.string.no_internet_connection))
    }
  }

  /**
   * dismissAllowingStateLoss lets the sheet close even after the activity state is saved, which
   * can happen when this runs from a broadcast.
   */
  fun hideDonatorBottomSheetFragment() {
    if (donatorBottomSheetFragment.isVisible) {
      donatorBottomSheetFragment.dismissAllowingStateLoss()
    }
  }

  fun openUrlInDefaultBrowser(url: String?) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
  }

  /**
   * An empty name is ignored, but a null name still goes through. A position of -1 means the
   * configuration is no longer in the adapter, so nothing changes. Otherwise it reads the
   * adapter's configuration at that position, renames the passed configuration and sends the
   * adapter's one to updateBrowserConfiguration with the position.
   */
  fun refreshTabName(tabConfiguration: TabConfiguration, newName: String?) {
    val tabId = collectionPagerAdapter.getItemPositionByTabConfiguration(tabConfiguration)
    if (newName != null && newName.isEmpty()) {
      return
    }
    if (tabId != -1) {
      val tab = tabLayout.getTabAt(tabId)
      tab?.text = newName
      val oldTabConfiguration = collectionPagerAdapter.getTabConfiguration(tabId)
      tabConfiguration.name = newName
      browserUtils.updateBrowserConfiguration("UPDATE_TAB", oldTabConfiguration, tabId)
    } else {
      Log.d(TAG, "refreshTabName: The tab has been deleted")
    }
  }

  /**
   * The close button shows only when at least two tabs exist; with one tab it is hidden so the
   * last tab cannot be closed from the toolbar.
   */
  fun handleCloseTabButton() {
    setCloseButtonVisibility(collectionPagerAdapter.itemCount >= 2)
    toggleTabListVisibility()
  }

  /**
   * The close button and its divider are always shown or hidden together.
   */
  private fun setCloseButtonVisibility(visibility: Boolean) {
    val closeTab = findViewById<View>(R.id.toolbar_close_current_tab)!!
    val closeTabDivider = findViewById<View>(R.id.toolbar_close_current_tab_divider)!!
    if (visibility) {
      closeTab.visibility = View.VISIBLE
      closeTabDivider.visibility = View.VISIBLE
    } else {
      closeTab.visibility = View.GONE
      closeTabDivider.visibility = View.GONE
    }
  }

  // Listeners
  private val closeCurrentTab = object : View.OnClickListener {
    // Closes the page the pager shows now, after the user confirms.
    override fun onClick(view: View) {
      showCloseCurrentTabConfirmation(viewPager.currentItem)
    }
  }

  private val reloadTab = object : View.OnClickListener {
    override fun onClick(view: View) {
      currentTabFragment.refreshCurrentPage()
    }
  }

  private val openUrlManager = object : View.OnClickListener {
    override fun onClick(view: View) {
      if (!isUrlManagerActive) {
        val linearLayout = findViewById<LinearLayout>(R.id.bottomNavigationLinearLayout)!!
        val params = linearLayout.layoutParams as CoordinatorLayout.LayoutParams
        params.height = 300
        linearLayout.layoutParams = params
      } else {
        val linearLayout = findViewById<LinearLayout>(R.id.bottomNavigationLinearLayout)!!
        val params = linearLayout.layoutParams as CoordinatorLayout.LayoutParams
        params.height = 150
        linearLayout.layoutParams = params
        handleCloseTabButton()
      }
    }
  }

  private val copyCurrentTabUrlListener = object : View.OnClickListener {
    override fun onClick(view: View) {
      copyCurrentTabUrl()
    }
  }

  private val browserBackButton = object : View.OnClickListener {
    override fun onClick(view: View) {
      // Goes back only when the current tab has history; otherwise the tap does nothing.
      if (currentTabFragment.canGoBack()) {
        currentTabFragment.goBack()
      }
    }
  }

  private val browserForwardButton = object : View.OnClickListener {
    override fun onClick(view: View) {
      currentTabFragment.goForward()
    }
  }

  private val openAppSettings = object : View.OnClickListener {
    override fun onClick(view: View) {
      // Opens the same drawer as openNotificationSettingsDrawer, but with the two visibility
      // arguments swapped.
      rightDrawer!!.openRightDrawer(View.VISIBLE, View.GONE)
    }
  }

  private val openNotificationSettings = object : View.OnClickListener {
    override fun onClick(view: View) {
      openNotificationSettingsDrawer()
    }
  }

  /**
   * Opens the server's bug-report URL in a new tab, switches to it, updates the tab strip and
   * close button, and closes the drawer.
   */
  private val reportBug = object : View.OnClickListener {
    override fun onClick(view: View) {
      tabLayout.visibility = View.VISIBLE
      val tabConfiguration = BrowserUtils.getInstance(applicationContext).getCustomTabConfiguration(
        ServerService(applicationContext).reportBugUrl
      )
      collectionPagerAdapter.addTab(tabConfiguration)
      setActiveTab()
      toggleTabListVisibility()
      handleCloseTabButton()
      rightDrawer!!.closeDrawers()
    }
  }

  /**
   * Clears the app cache on disk, then sends the local "intent_action_clear_cache" broadcast so
   * listeners can react, as the toast says tabs will reload.
   */
  private val clearCache = object : View.OnClickListener {
    override fun onClick(view: View) {
      FilesUtil.clearCacheOnly(applicationContext)
      LocalBroadcastManager.getInstance(this@AppActivity)
        .sendBroadcast(Intent("intent_action_clear_cache"))
      rightDrawer!!.closeDrawers()
      Utils.showToast(
        applicationContext,
        "Cache has been flushed. All tabs will be reloaded"
      )
    }
  }

  /**
   * runBlocking holds the main thread until getLoginUrl returns. The current tab's stored URL goes
   * through that call before it is handed to the system browser.
   */
  private val openInDefaultBrowser = object : View.OnClickListener {
    override fun onClick(view: View) {
      val webAuthService = WebAuthService(applicationContext)

      openUrlInDefaultBrowser(
        runBlocking { webAuthService.getLoginUrl(
          collectionPagerAdapter
            .getTabConfiguration(viewPager.currentItem)
            .url
        ) }
      )
    }
  }

  /**
   * The "$packageName.fileprovider" authority must match a FileProvider declared for the app, and
   * getUriForFile throws if that file path is not among the provider's configured paths. The
   * read-URI flag lets the chosen mail app open the attachment.
   */
  private val sendLogs = object : View.OnClickListener {
    override fun onClick(view: View) {
      // Reset the VM policy to the default one
      StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
      val intent = Intent(Intent.ACTION_SEND)
      intent.type = "vnd.android.cursor.dir/email"
      val to = arrayOf("logs@support.example")
      intent.putExtra(Intent.EXTRA_EMAIL, to)
      // The log file is written to the app's external files directory first, and the attached
      // content URI, which the mail app may read, points at that same path.
      FilesUtil.writeToExternal(applicationContext, "backlog.log")
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      intent.putExtra(
        Intent.EXTRA_STREAM, FileProvider.getUriForFile(
          this@AppActivity, "$packageName.fileprovider",
          File(
            getExternalFilesDir(null)
              .toString() + File.separator + "backlog.log"
          )
            .absoluteFile
        )
      )
      intent.putExtra(Intent.EXTRA_SUBJECT, "Subject")
      startActivity(Intent.createChooser(intent, "Send email..."))
    }
  }

  private val quickLinksMenu = object : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
      return true
    }
  }

  /**
   * Logout is handled by a separate listener class that receives this activity.
   */
  private val mLogoutListener = LogoutClickListener(this)

  /**
   * The URL is copied on every call when the page has one. The toast is gated by the 3-second
   * check on copyLinkTime, and the stamp is refreshed only when the toast shows, so quick repeated
   * copies stay silent.
   */
  internal fun copyCurrentTabUrl() {
    val url = currentTabFragment.getWebView().url
    if (url != null) {
      Utils.saveTextToClipboard(applicationContext, "URL", url)
      if (Utils.isTimeHasCome(copyLinkTime, 3, Calendar.SECOND)) {
        Utils.showToast(applicationContext, getString(R.string.linc_copied))
        copyLinkTime = System.currentTimeMillis()
      }
    }
  }

  /**
   * Always the first fragment in the fragment manager, cast to TabFragment; setActivePrimaryTab
   * shows it by moving the pager to position 0.
   */
  val primaryTabFragment: TabFragment
    get() = supportFragmentManager.fragments[0] as TabFragment

  /**
   * Returns the first TabFragment that reports itself active. If none does, it falls back to the
   * fragment at the pager's current position, clamped to the last fragment; for example, position
   * 5 with 3 fragments returns fragments[2].
   */
  internal val currentTabFragment: TabFragment
    get() {
      for (fragment in supportFragmentManager.fragments) {
        if (fragment is TabFragment && fragment.isActive) {
          return fragment
        }
      }
      val maxPosition = max(viewPager.currentItem, 0)
      if (maxPosition > supportFragmentManager.fragments.size - 1) {
        return supportFragmentManager.fragments[supportFragmentManager.fragments.size - 1] as TabFragment
      }
      return supportFragmentManager.fragments[maxPosition] as TabFragment
    }

  /**
   * Active shows the animated background and highlighted arrow; inactive clears the background and
   * restores the plain arrow. setForwardButtonActivity does the same for the forward button.
   */
  fun setBackButtonActivity(isActive: Boolean) {
    val toolbarBackArrowButton = findViewById<View>(R.id.toolbar_arrow_back)!!
    val imageView = findViewById<ImageView>(R.id.toolbar_arrow_back_button)!!
    if (isActive) {
      toolbarBackArrowButton.background = ContextCompat.getDrawable(
        applicationContext,
        R.drawable.toolbar_icon_animation
      )
      imageView.setImageResource(R.drawable.toolbar_arrow_back_active)
    } else {
      toolbarBackArrowButton.background = null
      imageView.setImageResource(R.drawable.toolbar_arrow_back)
    }
  }

  fun setForwardButtonActivity(isActive: Boolean) {
    val toolbarForwardArrowButton = findViewById<View>(R.id.toolbar_arrow_forward)!!
    val imageView = findViewById<ImageView>(R.id.toolbar_arrow_forward_button)!!
    if (isActive) {
      toolbarForwardArrowButton.setBackground(
        ContextCompat.getDrawable(
          applicationContext,
          R.drawable.toolbar_icon_animation
        )
      )
      imageView.setImageResource(R.drawable.toolbar_arrow_forward_active)
    } else {
      toolbarForwardArrowButton.setBackground(null)
      imageView.setImageResource(R.drawable.toolbar_arrow_forward)
    }
  }

  /**
   * Restyles the settings rows before the drawer opens, so it shows the current state.
   */
  private fun openNotificationSettingsDrawer() {
    nCService.updateSettingsStyles(this)
    rightDrawer!!.openRightDrawer(View.GONE, View.VISIBLE)
  }

  /**
   * Back first closes an open drawer, then steps back in the current tab's history, and only when
   * neither applies falls through to the default behaviour.
   */
  override fun onBackPressed() {
    if (rightDrawer!!.isDrawerOpen) {
      rightDrawer!!.closeDrawers()
    } else {
      val tabFragment = currentTabFragment
      if (tabFragment.canGoBack()) {
        tabFragment.goBack()
      } else {
        super.onBackPressed()
      }
    }
  }

  /**
   * The strip is hidden only when exactly one tab exists; any other count, zero included, shows
   * it.
   */
  internal fun toggleTabListVisibility() {
    val tabConfigList = browserUtils.tabList
    if (tabConfigList.getListSize() == 1) {
      tabLayout.visibility = View.GONE
    } else {
      tabLayout.visibility = View.VISIBLE
    }
  }

  /**
   * Clears the cache and saved tabs, skips the UserService logout when fromPush is true (as the
   * logout receiver passes), opens LoginActivity, resets the BrowserUtils singleton and then
   * finishes this activity.
   */
  fun logout(fromPush: Boolean) {
    FilesUtil.clearCache(applicationContext)
    BrowserRepository.getInstance(applicationContext).removeTabsConfiguration()
    if (!fromPush) {
      UserService(applicationContext).logout()
    }
    startActivity(Intent(this, LoginActivity::class.java))
    BrowserUtils.refreshInstance(applicationContext)
    finish()
  }

  private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
      showNotification(intent)
    }
  }

  /**
   * The snackbar is anchored to the settings drawer view. Its action reads the "event" extra; if
   * that read throws, the error is reported to Sentry and "message" is used instead, and the page
   * for that type opens in the primary tab.
   */
  public fun showNotification(intent: Intent?) {
    val snackBarService = SnackBarService(applicationContext)
    if (intent != null) {
      snackBarService.showSnackBar(
        findViewById(R.id.settings_navigation_drawer), intent,
        object : SnackBarService.MyCallback {
          override fun onSnackActionClick(intent: Intent?) {
            var type: String?
            try {
              type = intent?.getStringExtra("event")
            } catch (e: Exception) {
              Sentry.captureException(e)
              type = "message"
            }

            openInPrimaryTab(type)
          }
        }
      )
    }
  }

  /**
   * type must be non-null and known to RedirectUrl.findByType, because both values are
   * force-unwrapped. runBlocking holds the main thread while the login URL is built. The pager
   * then moves to position 0.
   */
  private fun openInPrimaryTab(type: String?) {
    val primaryTab = primaryTabFragment
    val webAuthService = WebAuthService(applicationContext)
    primaryTab.loadUrl(runBlocking { webAuthService.getLoginUrl(RedirectUrl.Companion.findByType(type!!)!!) })
    setActivePrimaryTab()
  }

  private fun openInCurrentTab(type: String?) {
    val currentTab = currentTabFragment
    val webAuthService = WebAuthService(applicationContext)
    currentTab.loadUrl(runBlocking { webAuthService.getLoginUrl(RedirectUrl.Companion.findByType(type!!)!!) })
  }

  private fun openNewTabByType(type: String) {
    if (browserUtils.tabsConfigurationList
      .listSize >= BrowserUtils.MAX_TABS_COUNT
    ) {
      alertDialog = MaterialAlertDialogBuilder(this@AppActivity, R.style.AlertDialogTheme)
        .setTitle(R.string.browser_tab_max_count)
        .setMessage(
          "Do you want to open " + type.replaceFirstChar { it.uppercase() } + " event from notification in the last tab?"
        ).setPositiveButton(R.string.settings_yes) { dialog, which ->
          collectionPagerAdapter
            .removeTab(supportFragmentManager.fragments.size - 1)
          val tabConfiguration = browserUtils
            .getCustomTabConfiguration(RedirectUrl.Companion.findByType(type))
          collectionPagerAdapter.addTab(tabConfiguration)
          setActiveTab()
        }
        .setNegativeButton(R.string.settings_cancel, null).create()
      alertDialog!!.show()
    } else {
      val tabConfiguration = browserUtils
        .getCustomTabConfiguration(RedirectUrl.Companion.findByType(type))
      collectionPagerAdapter.addTab(tabConfiguration)
      Utils.showToast(applicationContext, "Opening url for $type type")
      handleCloseTabButton()
      setActiveTab()
    }
  }

  /**
   * Asks for the position equal to the tab list size. ViewPager2 clamps positions to its adapter
   * range, so this lands on the last page, where addTab placed the new tab.
   */
  internal fun setActiveTab() {
    viewPager.setCurrentItem(browserUtils.tabsConfigurationList.listSize)
  }

  private fun setActivePrimaryTab() {
    viewPager.setCurrentItem(0)
  }

  /**
   * handleCloseTabButton runs even when the adapter refuses the tab; the switch and tab-strip
   * update in addTab happen only when addTab returns true.
   */
  fun addNewBrowserTab(redirect: String?) {
    val tabConfiguration = browserUtils.getCustomTabConfiguration(redirect)
    addTab(tabConfiguration)
    handleCloseTabButton()
  }

  private fun addTab(tabConfiguration: TabConfiguration) {
    if (collectionPagerAdapter.addTab(tabConfiguration)) {
      setActiveTab()
      toggleTabListVisibility()
    }
  }

  private val mLogoutReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
      logout(true)
    }
  }
  private val mDonatorBottomSheetReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
      hideDonatorBottomSheetFragment()
    }
  }
  /**
   * Brings the primary tab to the front if another tab is showing, then hands the broadcast to
   * DonatorRedirectReceiver; the intent must be non-null because it is force-unwrapped.
   */
  private val mDonatorRedirectAfterProductPurchaseReceiver: BroadcastReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent?) {
        var currentTab = currentTabFragment
        if (currentTab !== primaryTabFragment) {
          currentTab = primaryTabFragment
          setActivePrimaryTab()
        }

        DonatorRedirectReceiver(this@AppActivity).onReceive(context, intent!!)
      }
    }

  private val goToHomePage = object : View.OnClickListener {
    override fun onClick(v: View) {
        currentTabFragment.loadUrl(ServerService(applicationContext).homeUrl)
    }
  }

  /**
   * Opens the admin sheet only for admin users; for anyone else the tap does nothing.
   */
  private val showAdminSheet = object : View.OnClickListener {
    override fun onClick(v: View) {
      if (AdminUtils.isCurrentUserAdmin(applicationContext)) {
        AdminBottomSheetFragment.getInstance(this@AppActivity).show(supportFragmentManager, "admin_sheet")
      }
    }
  }

  /**
   * Returning true consumes the long press, so no click follows; the forward button's long-click
   * handler below does the same with no other action.
   */
  private val browserBackButtonLongClick = object : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
      BrowserBackLongClickListener(this@AppActivity).onLongClick(v)
      return true;
    }
  }

  private val browserForwardButtonLongClick = object : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
      return true;
    }
  }

  /**
   * Disabling nested scrolling lets this list scroll together with its parent drawer. The adapter
   * reports edits back to this activity through updateItemConfig and updateItemSound.
   */
  private fun prepareNotificationSettings() {
    val notificationsList = findViewById<RecyclerView>(R.id.notification_settings)!!
    notificationConfigurationList = nCService.notificationConfigurationList.notificationConfigurationList
    notificationsSettingListAdapter = NotificationsSettingListAdapter(
      this, notificationConfigurationList!!, this
    )
    notificationsList.isNestedScrollingEnabled = false
    notificationsList.layoutManager = LinearLayoutManager(this)
    notificationsList.adapter = notificationsSettingListAdapter
    nCService.updateSettingsStyles(this)
  }

  /**
   * Grant opens the notification settings drawer. A denial, or an empty result when the request
   * was cancelled, shows the storage-permission dialog. Other request codes go to the superclass.
   */
  public override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {
    when (requestCode) {
      MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE -> {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          openNotificationSettingsDrawer()
        } else {
          dialogService.storagePermissionDialog(this)
        }
        return
      }
      else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
  }

  /**
   * Sends the setting as a lowercase name and decimal string; for example name "Messages" with
   * config 2 sends ("messages", "2"). It then saves the whole list locally.
   */
  override fun updateItemConfig(item: NotificationModel) {
    apiService.updateUserSetting(item.name.lowercase(Locale.ROOT), Integer.toString(item.config))
    updateSettingsPreferences()
  }

  /**
   * Redraws the changed row, plays a preview unless the chosen sound is CUSTOM, and saves the
   * list. Below Android O (API 26) it also sends the melody name to the API.
   */
  override fun updateItemSound(item: NotificationModel) {
    notificationsSettingListAdapter!!.notifyItemChanged(notificationConfigurationList!!.indexOf(item))
    val currentSound = item.soundEnum.name.lowercase(Locale.ROOT)
    val customSound = TornSounds.CUSTOM.name.lowercase(Locale.ROOT)

    if (currentSound != customSound) {
      soundService.playSound(item.soundEnum, item.soundUri)
    }

    updateSettingsPreferences()

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      apiService.updateCertainMelody(
        item.name.lowercase(Locale.ROOT),
        item.soundEnum.name.lowercase(Locale.ROOT)
      )
    }
  }

  /**
   * Serializes the service's entire configuration list with Gson and stores the JSON, so every
   * change saves all items, not only the one edited.
   */
  private fun updateSettingsPreferences() {
    val nconfigurationService = NotificationConfigurationService.getInstance(this)
    val settingsRepository = SettingsRepository.getInstance(this)
    val gson = Gson()
    val settingsJson = gson.toJson(nconfigurationService.notificationConfigurationList)
    settingsRepository.setNotificationConfigurationList(settingsJson)
  }

  /**
   * The flag is passed straight to the drawer's lock-mode setting.
   */
  fun setDrawerSettingsSwipeFeature(enabled: Boolean) {
    rightDrawer!!.setDrawerLockMode(enabled)
  }

  /**
   * The home button and its divider are always shown or hidden together; setShowAdminButton does
   * the same for the admin button.
   */
  fun setShowHomeButton(enabled: Boolean) {
    if(enabled) {
      findViewById<View>(R.id.toolbar_home_button)!!.visibility = View.VISIBLE
      findViewById<View>(R.id.toolbar_home_button_devicer)!!.visibility = View.VISIBLE
    } else {
      findViewById<View>(R.id.toolbar_home_button)!!.visibility = View.GONE
      findViewById<View>(R.id.toolbar_home_button_devicer)!!.visibility = View.GONE
    }
  }

  fun setShowAdminButton(enabled: Boolean) {
    if(enabled) {
      findViewById<View>(R.id.toolbar_admin)!!.visibility = View.VISIBLE
      findViewById<View>(R.id.toolbar_admin_button_divider)!!.visibility = View.VISIBLE
    } else {
      findViewById<View>(R.id.toolbar_admin)!!.visibility = View.GONE
      findViewById<View>(R.id.toolbar_admin_button_divider)!!.visibility = View.GONE
    }
  }

  /**
   * Acts only when notifications are off: it ticks the switch, stores the setting and restyles the
   * settings rows. If notifications are already on, nothing happens.
   */
  fun enableNotificationSetting() {
    val settings = settingsRepository.settings
    if (!settings!!.notification) {
      val switchView = findViewById<SwitchMaterial>(R.id.app_settings_enable_notifications)!!
      switchView.isChecked = true
      settingsRepository.setNotification(true)
      nCService.updateSettingsStyles(this)
    }
  }

  companion object {
    /**
     * Process-wide state shared by all instances. isActive is true between onResume and onPause,
     * notificationEvent holds the last "event" extra read by checkNotificationIntent, and
     * isNotificationOpen is reset to false on each resume.
     */
    var isActive = false
    var notificationEvent: String? = null
    var isNotificationOpen = false
    private const val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1
    private const val TAG = "AppActivity"
  }
}
