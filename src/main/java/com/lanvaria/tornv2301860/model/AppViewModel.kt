/*
 * Holds the state of the logged-in screen outside the web pages as StateFlows: settings switches,
 * device info lines, zoom level, cookie consent choices, and the content and visibility of one
 * shared dialog. Values are read from SettingsRepository, SharedPreferences and the package
 * manager when the object is built. Each change is written back to storage, and zoom and consent
 * changes are also set as cookies for the current server URL. The drawer is driven through lambdas
 * the screen hands in with setOpenDrawer and setCloseDrawer, which do nothing until then. Tab and
 * toolbar work goes to BrowserViewModel.
 */
package com.lanvaria.tornv2301860.model

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.navigation.NavHostController
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.data.DeviceInfoItem
import com.lanvaria.tornv2301860.data.DialogContent
import com.lanvaria.tornv2301860.data.SettingsItem
import com.lanvaria.tornv2301860.data.ToolbarItem
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.fragments.BrowserTabFragment
import com.lanvaria.tornv2301860.services.APIService
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.services.UserService
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.ui.Routes
import com.lanvaria.tornv2301860.ui.components.app.CookieConsentSettings
import com.lanvaria.tornv2301860.utils.FilesUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * State of the logged-in app screen around the browser: the toolbar's vote button here, the
 * drawer, dialogs and logout.
 */
class AppViewModel(
    var activity: GeneralActivity,
    val context: Context,
    var navController: NavHostController,
    val browserViewModel: BrowserViewModel,
) : ViewModel() {

    /**
     * Lets the screen replace the controller; logout navigates with whichever controller was set
     * last.
     */
    fun updateNavController(navController: NavHostController) {
        this.navController = navController
    }

    /** The vote button is one of the browser toolbar's items. */
    fun updateVoteButton(item: ToolbarItem) {
        browserViewModel.updateToolbarItem(item)
    }

    // --- settings drawer, dialogs and logout ---

    private val settingsRepository = SettingsRepository(context)
    /**
     * This class's own APIService instance; setting switches send their updates through it.
     */
    private val apiService = APIService(context)

    /**
     * No-op defaults, so a call before the screen registers its drawer does nothing.
     */
    private var openDrawer: (Boolean) -> Unit = {}
    private var closeDrawer: () -> Unit = {}

    /**
     * Placed after settingsRepository and apiService because buildSettingsItems reads the
     * repository while these properties are being initialized.
     */
    private val _settingsItems = MutableStateFlow(buildSettingsItems())
    val settingsItems: StateFlow<List<SettingsItem>> = _settingsItems.asStateFlow()

    private val _deviceInfoItems = MutableStateFlow(buildDeviceInfoItems())
    val deviceInfoItems: StateFlow<List<DeviceInfoItem>> = _deviceInfoItems.asStateFlow()

    private val _zoomLevel = MutableStateFlow(settingsRepository.zoomLevel)
    val zoomLevel: StateFlow<Float> = _zoomLevel.asStateFlow()

    /**
     * Consent choices live in their own private SharedPreferences file, one boolean per key.
     */
    private val cookieConsentPreferences =
        context.getSharedPreferences(COOKIE_CONSENT_PREFERENCES, Context.MODE_PRIVATE)
    /**
     * A key never stored reads as true, so all three start switched on.
     */
    private val _cookieConsent = MutableStateFlow(
        COOKIE_CONSENT_KEYS.associateWith { cookieConsentPreferences.getBoolean(it, true) }
    )
    val cookieConsent: StateFlow<Map<String, Boolean>> = _cookieConsent.asStateFlow()

    /**
     * One DialogContent serves every dialog opened through showTornDialog, and _showVoteDialog is
     * the visibility flag for all of them, not only the vote dialog.
     */
    private val _tornDialog = MutableStateFlow(DialogContent())
    val tornDialog: StateFlow<DialogContent> = _tornDialog.asStateFlow()

    private val _showVoteDialog = MutableStateFlow(false)
    val showVoteDialog: StateFlow<Boolean> = _showVoteDialog.asStateFlow()

    private val _tornDialogFeedback = MutableStateFlow("")
    val tornDialogFeedback: StateFlow<String> = _tornDialogFeedback.asStateFlow()

    private val _tornDialogNumber = MutableStateFlow("")
    val tornDialogNumber: StateFlow<String> = _tornDialogNumber.asStateFlow()

    fun setOpenDrawer(openDrawer: (Boolean) -> Unit) {
        this.openDrawer = openDrawer
    }

    fun setCloseDrawer(closeDrawer: () -> Unit) {
        this.closeDrawer = closeDrawer
    }

    /**
     * Each switch is kept in the settings and sent to the backend as "1"/"0"; "online" is sent
     * inverted, as the view-based drawer sends it and the login stores it.
     */
    private fun buildSettingsItems(): List<SettingsItem> {
        val settings = settingsRepository.settings
        return listOf(
            settingsItem("notifications", "Enable notifications", settings.notification) {
                settingsRepository.setNotification(it)
            },
            settingsItem("online", "Notify while online", settings.online, inverted = true) {
                settingsRepository.setOnline(it)
            },
        )
    }

    /**
     * The value sent is "1" when checked differs from inverted. Notifications (inverted false): on
     * gives "1". Online (inverted true): on gives "0" and off gives "1". Afterwards the list is
     * rebuilt from the repository, so each switch shows the stored value.
     */
    private fun settingsItem(name: String, title: String, setting: Boolean, inverted: Boolean = false, store: (Boolean) -> Unit) =
        SettingsItem(name = name, title = title, setting = setting, action = { checked ->
            store(checked)
            apiService.updateUserSetting(name, if (checked != inverted) "1" else "0")
            updateSettings()
        })

    /** Reads the settings again, e.g. after the backend changed them. */
    fun updateSettings() {
        // Zoom is reread too, so one call refreshes both flows from storage.
        _settingsItems.value = buildSettingsItems()
        _zoomLevel.value = settingsRepository.zoomLevel
    }

    private fun buildDeviceInfoItems(): List<DeviceInfoItem> {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return listOf(
            DeviceInfoItem("User ID", UserRepository(context).id.toString()),
            DeviceInfoItem("App version", "${packageInfo.versionName} (${packageInfo.longVersionCode})"),
            DeviceInfoItem("Android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"),
            DeviceInfoItem("Device", "${Build.MANUFACTURER} ${Build.MODEL}"),
        )
    }

    /**
     * Changes only the flow. Nothing is stored or reloaded until updateViewRegardingZoomLevel, so
     * the value can change many times without reloading any page.
     */
    fun updateZoomLevel(zoomLevel: Float) {
        _zoomLevel.value = zoomLevel
    }

    /** Keeps the zoom level, hands it to the site as a cookie and reloads every open tab. */
    fun updateViewRegardingZoomLevel() {
        val zoomLevel = _zoomLevel.value
        settingsRepository.zoomLevel = zoomLevel
        CookieManager.getInstance()
            .setCookie(ServerService(context).getServerUrl(), "mobile_zoom_level=${zoomLevel / 100};")
        // Only tab fragments that currently exist in the fragment manager are reloaded.
        activity.supportFragmentManager.fragments
            .filterIsInstance<BrowserTabFragment>()
            .forEach { it.webView.reload() }
    }

    fun copyDeviceInfo() {
        // One "name: value" line per item, e.g. "User ID: 123", joined with newlines.
        val text = _deviceInfoItems.value.joinToString("\n") { "${it.name}: ${it.value}" }
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Device info", text))
        Toast.makeText(context, context.getString(R.string.copiedtoclipboard), Toast.LENGTH_SHORT).show()
    }

    /** Opens the bug report page in a new tab. */
    fun reportBug() {
        closeDrawer()
        browserViewModel.openNewTab(ServerService(context).reportBugUrl)
    }

    fun clearCache() {
        FilesUtil.clearCache(context)
        Toast.makeText(context, context.getString(R.string.settings_cache_cleared), Toast.LENGTH_SHORT).show()
    }

    fun showCookieConsentDialog() {
        showTornDialog(
            DialogContent(
                title = context.getString(R.string.settings_cookie_settings),
                message = context.getString(R.string.settings_cookie_message),
                content = { CookieConsentSettings(this) },
                positiveButtonTitle = context.getString(R.string.ok),
                positiveButtonClick = { hideTornDialog() },
            )
        )
    }

    /** Keeps the choice and hands all choices to the site as the cookie_consent cookie. */
    fun updateCookieConsent(key: String, value: Boolean) {
        cookieConsentPreferences.edit().putBoolean(key, value).apply()
        // Adding the pair builds a new map, replacing that key's old value. The same value again
        // compares equal, so the StateFlow emits nothing.
        _cookieConsent.value = _cookieConsent.value + (key to value)
        CookieManager.getInstance().setCookie(
            ServerService(context).getServerUrl(),
            "cookie_consent=${JSONObject(_cookieConsent.value)};"
        )
    }

    /** The confirmation dialog itself is shown by the app screen on the LOGOUT event. */
    fun showLogoutConfirmationDialog() {
        closeDrawer()
        // Only sends the event; this method opens no dialog itself.
        activity.generalViewModel.sendEvent(GeneralActivityEvents.LOGOUT)
    }

    /** Clears the user's data and goes back to the auth screen. */
    fun logout() {
        // Hides the dialog before clearing the user data. popUpTo with inclusive removes the app
        // route from the back stack, so Back cannot return to it.
        hideTornDialog()
        UserService(context).logout()
        navController.navigate(Routes.Auth.route) {
            popUpTo(Routes.App.route) { inclusive = true }
        }
    }

    /**
     * Clears the feedback and number inputs so each new dialog starts empty, and sets the content
     * before the visibility flag.
     */
    fun showTornDialog(dialogContent: DialogContent) {
        _tornDialogFeedback.value = ""
        _tornDialogNumber.value = ""
        _tornDialog.value = dialogContent
        _showVoteDialog.value = true
    }

    fun hideTornDialog() {
        // Only visibility changes; the last content stays in tornDialog until the next
        // showTornDialog.
        _showVoteDialog.value = false
    }

    fun onTornDialogFeedbackChanged(feedback: String) {
        _tornDialogFeedback.value = feedback
    }

    fun onTornDialogNumberChanged(number: String) {
        _tornDialogNumber.value = number
    }

    companion object {
        private const val COOKIE_CONSENT_PREFERENCES = "cookie_consent"
        private val COOKIE_CONSENT_KEYS = listOf("Functional", "Analytics", "Advertising")
    }
}
