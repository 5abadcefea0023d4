/*
 * Binds the app-settings switches in the activity's layout to the stored settings and keeps the
 * two in step. The constructor reads the saved SettingsData once and sets each switch from it. It
 * then registers this object as the one checked-change listener, so every later toggle arrives in
 * onCheckedChanged. That method branches on the switch's view id and writes the new value through
 * SettingsRepository. Depending on the setting, it also sends the value to the server or applies
 * it to the activity, the notification styling or the open fragments.
 */
package com.lanvaria.tornv2301860.ui.views

import android.os.Build
import android.view.View
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.switchmaterial.SwitchMaterial
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.fragments.TabFragment
import com.lanvaria.tornv2301860.db.shared.data.SettingsData
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.services.APIService
import com.lanvaria.tornv2301860.services.DialogService
import com.lanvaria.tornv2301860.services.NotificationConfigurationService
import com.lanvaria.tornv2301860.ui.AppActivity
import com.lanvaria.tornv2301860.utils.AdminUtils
import com.lanvaria.tornv2301860.utils.Utils

class AppSettings(val activity: AppActivity) : CompoundButton.OnCheckedChangeListener {
    /**
     * This is created at its declaration, which runs before the init block, so it is ready by the
     * time any listener fires.
     */
    private val settingsRepository: SettingsRepository = SettingsRepository.getInstance(activity)
    private var apiService: APIService
    var dialogService: DialogService
    private var nCService: NotificationConfigurationService

    /**
     * The services are assigned before prepareAppSettings attaches the listeners, because
     * onCheckedChanged uses dialogService, nCService and apiService.
     */
    init {
        dialogService = DialogService()
        nCService = NotificationConfigurationService.getInstance(activity)
        apiService = APIService(activity)
        prepareAppSettings()
    }

    private fun prepareAppSettings() {
        val settingsModel: SettingsData = SettingsRepository.getInstance(activity).settings

        // Each lookup is forced non-null, so the activity's content view must already contain
        // every one of these switch ids.
        val enableNotifications: SwitchMaterial =
            activity.findViewById(R.id.app_settings_enable_notifications)!!
        val fixedPortraitView: SwitchMaterial =
            activity.findViewById(R.id.app_settings_fixed_portrait_view)!!
        val notifyWhileOnline: SwitchMaterial =
            activity.findViewById(R.id.app_settings_notify_while_online)!!
        val activeVibration: SwitchMaterial =
            activity.findViewById(R.id.app_settings_vibrate_on_active)!!
        val accessibility: SwitchMaterial = activity.findViewById(R.id.app_settings_accessibility)!!
        val pullToRefresh: SwitchMaterial = activity.findViewById(R.id.app_settings_pull_to_refresh)!!
        val settingsSwipe: SwitchMaterial = activity.findViewById(R.id.app_settings_swipe)!!
        val showHomeButton: SwitchMaterial = activity.findViewById(R.id.app_settings_show_home_button)!!

        // The stored values are applied before the listeners are attached, so opening the screen
        // runs no switch's action; onCheckedChanged answers a person's change alone.
        enableNotifications.isChecked = settingsModel.notification
        fixedPortraitView.isChecked = settingsModel.orientation
        notifyWhileOnline.isChecked = settingsModel.online
        activeVibration.isChecked = settingsModel.vibrateOnActive
        accessibility.isChecked = settingsModel.accessibility
        pullToRefresh.isChecked = settingsModel.pullToRefresh
        settingsSwipe.isChecked = settingsModel.settingsSwipe
        showHomeButton.isChecked = settingsModel.showHomeButton

        enableNotifications.setOnCheckedChangeListener(this)
        fixedPortraitView.setOnCheckedChangeListener(this)
        notifyWhileOnline.setOnCheckedChangeListener(this)
        activeVibration.setOnCheckedChangeListener(this)
        accessibility.setOnCheckedChangeListener(this)
        pullToRefresh.setOnCheckedChangeListener(this)
        settingsSwipe.setOnCheckedChangeListener(this)
        showHomeButton.setOnCheckedChangeListener(this)

        // The admin switch is looked up, shown and wired only for admins, so for other users it
        // keeps its layout visibility and never reaches onCheckedChanged.
        if (AdminUtils.isCurrentUserAdmin(activity)) {
            val showAdminButton: SwitchMaterial = activity.findViewById(R.id.app_settings_show_admin_button)!!
            showAdminButton.visibility = View.VISIBLE
            // Unlike the switches above, this listener is attached before the stored value is set.
            // If setting the value changes the switch's state, onCheckedChanged stores the same
            // value back and calls setShowAdminButton, and the next call then repeats that.
            showAdminButton.setOnCheckedChangeListener(this)
            showAdminButton.isChecked = settingsModel.showAdminButton
            activity.setShowAdminButton(settingsModel.showAdminButton)
        }
        // Setting isChecked before the listeners were attached did not reach the activity, so the
        // drawer swipe and the home button are applied here directly.
        activity.setDrawerSettingsSwipeFeature(settingsModel.settingsSwipe)
        activity.setShowHomeButton(settingsModel.showHomeButton)
    }

    override fun onCheckedChanged(compoundButton: CompoundButton, checked: Boolean) {
        // All the switches share this listener, so the view id picks the setting, and any id not
        // listed is ignored.
        when (compoundButton.id) {
            R.id.app_settings_enable_notifications -> {
                // Enable notifications
                settingsRepository.setNotification(checked)
                apiService.updateUserSetting("notifications", Utils.convertBoolToString(checked))
                nCService.updateSettingsStyles(activity)
            }

            R.id.app_settings_fixed_portrait_view -> {
                // Disable landscape mode
                settingsRepository.setOrientation(checked)
                activity.checkOrientation()
            }

            R.id.app_settings_notify_while_online -> {
                // Notify while online
                settingsRepository.setOnline(checked)
                // Unlike the notifications branch, the server receives the negation of checked, so
                // turning the switch on sends the string made from false.
                apiService.updateUserSetting("online", Utils.convertBoolToString(!checked))
            }

            R.id.app_settings_vibrate_on_active -> {
                // This branch ignores checked: it always stores true and forces the switch on. On
                // Android 8.0 (API 26) and above it then opens the vibration dialog.
                settingsRepository.setVibrateOnActive(true)
                activity.findViewById<SwitchMaterial>(R.id.app_settings_vibrate_on_active)!!.isChecked =
                    true

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialogService.vibrationDialog(activity)
                }
            }

            R.id.app_settings_accessibility -> settingsRepository.setAccessibility(
                checked)

            R.id.app_settings_pull_to_refresh -> {
                settingsRepository.setPullToRefresh(checked)
                val supportFragmentManager: FragmentManager = activity.supportFragmentManager
                val fragments: List<Fragment> = supportFragmentManager.fragments

                // Every fragment held by the support fragment manager must be a TabFragment, or
                // the cast throws ClassCastException; with no fragments, nothing is updated.
                if (fragments.isNotEmpty()) {
                    for (fragment: Fragment in fragments)
                        (fragment as TabFragment).enablePullToRefresh(checked)
                }
            }
            // Each of the last three branches stores the value and then applies it to the activity
            // at once, which are the same calls the constructor makes at startup.
            R.id.app_settings_swipe -> {
                settingsRepository.setSettingsSwipe(checked)
                activity.setDrawerSettingsSwipeFeature(checked)
            }
            R.id.app_settings_show_home_button -> {
                settingsRepository.setShowHomeButton(checked)
                activity.setShowHomeButton(checked)
            }
            R.id.app_settings_show_admin_button -> {
                settingsRepository.setShowAdminButton(checked)
                activity.setShowAdminButton(checked)
            }
        }
    }
}
