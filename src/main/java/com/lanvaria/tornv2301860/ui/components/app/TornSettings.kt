/*
 * Builds the settings panel as Compose content: switch rows, a zoom slider, a browser button,
 * device info rows and action buttons. Values come from AppViewModel flows collected as state, so
 * each new emission recomposes the panel. User actions are handed back to AppViewModel or
 * BrowserViewModel and are not kept as local state. The browser button joins the ServerService
 * server URL with the URL of the tab selected in BrowserViewModel, read from GeneralActivity's tab
 * list. Switch and slider changes also trigger haptic feedback through the activity's application
 * context.
 */
package com.lanvaria.tornv2301860.ui.components.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.data.DeviceInfoItem
import com.lanvaria.tornv2301860.data.SettingsItem
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.ui.components.general.buttons.TornFilledButton
import com.lanvaria.tornv2301860.ui.components.general.buttons.TornOutlinedButton
import com.lanvaria.tornv2301860.ui.theme.TornColors
import app.browser3.AppHelper

@Composable
fun TornSettings(appViewModel: AppViewModel, browserViewModel: BrowserViewModel, generalActivity: GeneralActivity) {
    // collectAsState subscribes to each flow, and the delegated values recompose the panel
    // whenever the view model emits.
    val settingsItems by appViewModel.settingsItems.collectAsState()

    val deviceInfoItems by appViewModel.deviceInfoItems.collectAsState()
    val zoomLevel by appViewModel.zoomLevel.collectAsState()

    SettingsHeader("Settings", 7.dp)

    // Items with isVisible false produce no row, so their init is never called either.
    settingsItems.forEach { settingsItem: SettingsItem ->

        if (settingsItem.isVisible) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier
                .padding(0.dp, 0.dp, 0.dp, 2.dp)
                .fillMaxWidth()) {
                Text(text = settingsItem.title, modifier = Modifier.weight(1.0f), color = TornColors.grey_dark)
                val colors : SwitchColors = SwitchDefaults.colors(
                    checkedThumbColor = TornColors.colorAccent,
                    checkedTrackColor = TornColors.grey_dark,
                    uncheckedThumbColor = TornColors.white,
                    uncheckedTrackColor = TornColors.grey
                )
                // The switch is controlled: it shows settingsItem.setting and does not flip by
                // itself, so action must lead to a new settingsItems emission for the thumb to
                // move.
                Switch(checked = settingsItem.setting, onCheckedChange =
                {
                    settingsItem.action(it)
                    AppHelper.vibrate(generalActivity.applicationContext)
                }, colors = colors,
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .semantics(mergeDescendants = true) {
                            // Built from the current setting, so screen readers hear the state,
                            // for example "Title Enabled", and not just the label.
                            contentDescription =
                                if (settingsItem.setting) "${settingsItem.title} Enabled" else "${settingsItem.title} Disabled"
                        })
                // Runs inside composition, so init is called again on every recomposition of this
                // row, not once.
                settingsItem.init()
            }
        }
    }

    Row(verticalAlignment = Alignment.Top){
        Text(text = "Zoom level", modifier = Modifier.align(Alignment.CenterVertically), color = TornColors.grey_dark)
        // With range 50 to 150 and steps = 9, the slider has 11 stops spaced 10 apart: 50, 60, 70
        // and so on up to 150.
        Slider(modifier = Modifier
            .weight(1.0f)
            .align(Alignment.CenterVertically)
            .semantics(mergeDescendants = true) {
                // zoomLevel is a Float, so this reads like "Zoom level is 100.0 percent".
                contentDescription = "Zoom level is $zoomLevel percent"
            }, value = zoomLevel,
            onValueChange = {
                appViewModel.updateZoomLevel(it)
                AppHelper.vibrate(generalActivity.applicationContext)
            },
            valueRange = 50f..150f,
            onValueChangeFinished = {
                appViewModel.updateViewRegardingZoomLevel()
            },
            steps = 9)
    }

    val openInDefaultBrowserText: String = stringResource(id = R.string.settings_open_in_default_browser)

    TornOutlinedButton(openInDefaultBrowserText, TornColors.grey_dark_9, onClick = {
        val selectedTabIndex: Int = browserViewModel.selectedTabIndex.value
        val tabList = generalActivity.tabList
        if (selectedTabIndex in tabList.indices) {
            val currentPath: String = tabList[selectedTabIndex].url
            // The tab URL is appended to the server URL as is, with no separator added, and a new
            // ServerService is created on each click.
            browserViewModel.openInDefaultBrowser(ServerService(generalActivity).getServerUrl() + currentPath)
        }
    })

    deviceInfoItems.forEach { deviceInfoItem: DeviceInfoItem ->
        Row(verticalAlignment = Alignment.Top, modifier = Modifier
            .padding(0.dp, 7.dp)
            .clickable {
                // copyDeviceInfo takes no argument, so tapping any row copies the same data.
                appViewModel.copyDeviceInfo()
            }) {
            Text(text = "${deviceInfoItem.name}:", modifier = Modifier.weight(1.0f), color = TornColors.grey_dark)
            Text(text = deviceInfoItem.value, modifier = Modifier.weight(1.0f), color = Color.Black,
                fontWeight = FontWeight.Bold)
        }
    }

    // Both columns have weight 1 with a 10 dp spacer between them, so the two buttons split the
    // remaining width evenly.
    Row(verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.weight(1.0f), horizontalAlignment = Alignment.Start) {
            val reportBugText: String = stringResource(id = R.string.settings_report_bug)
            TornOutlinedButton(reportBugText, TornColors.grey_dark_9, onClick = {
                appViewModel.reportBug()
            })
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1.0f), horizontalAlignment = Alignment.Start) {
            val clearCacheText: String = stringResource(id = R.string.settings_clear_cache)
            TornOutlinedButton(clearCacheText, TornColors.grey_dark_9, onClick = {
                appViewModel.clearCache()
            })
        }
    }

    val cookieSettingsText: String = stringResource(id = R.string.settings_cookie_settings)
    TornOutlinedButton(cookieSettingsText, TornColors.grey_dark_9, 0.dp, onClick = {
        appViewModel.showCookieConsentDialog()
    })

    val logoutText: String = stringResource(id = R.string.settings_logout_button)

    // Logout is not done directly; the click only asks the view model to show a confirmation
    // dialog.
    TornFilledButton(logoutText, onClick = {
        appViewModel.showLogoutConfirmationDialog()
    })
}
