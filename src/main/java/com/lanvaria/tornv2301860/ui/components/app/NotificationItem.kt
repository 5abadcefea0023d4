/*
 * Renders one notification setting as a row with two parts: a tappable panel showing the
 * notification's name and current sound, which opens a dropdown of sound titles, and three status
 * buttons for enabled, silent and disabled. Every change goes through the view model's
 * updateNotificationConfig. Picking a built-in sound also plays it. The custom entry opens a
 * system content picker instead, and the audio URI it returns is saved as a CUSTOM sound. What is
 * shown comes from the passed item; locally the composable keeps only menu state.
 */
package com.lanvaria.tornv2301860.ui.components.app

import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.data.NotificationData
import com.lanvaria.tornv2301860.enums.TornSounds
import com.lanvaria.tornv2301860.model.NotificationViewModel
import com.lanvaria.tornv2301860.ui.components.bottomBorder
import com.lanvaria.tornv2301860.ui.components.general.buttons.NotificationStatusButton
import com.lanvaria.tornv2301860.ui.theme.TornColors
import app.browser3.AppHelper

@Composable
fun NotificationItem(
    item : NotificationData,
    soundItems : List<String>,
    viewModel: NotificationViewModel
){
    var selectedIndex by remember { mutableStateOf(0) }
    // Controls the dropdown's visibility: tapping the panel sets it true, and both dismissal and
    // picking an entry set it back to false.
    var expanded by remember { mutableStateOf(false) }
    // The config integer encodes the status, with 1 for enabled, 2 for silent and 0 for disabled.
    // Any other value leaves all three buttons unselected.
    val isEnabled = item.config == 1
    val isSilent = item.config == 2
    val isDisabled = item.config == 0
    val context = LocalContext.current


    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp.dp
    // Screens narrower than 400dp get compact sizes. A 360dp screen gives a 288dp dropdown (360 ×
    // 0.8), a 140dp button row and 12sp titles. A 411dp screen gives 250dp, 170dp and 14sp.
    val isSmallScreen = screenWidthDp < 400.dp

    val dropdownWidth = if (isSmallScreen) screenWidthDp * 0.8f else 250.dp
    val rowWidth = if (isSmallScreen) 140.dp else 170.dp
    val textSizeTitle = if (isSmallScreen) 12.sp else 14.sp
    val textSizeSubtitle = if (isSmallScreen) 11.sp else 13.sp
    val arrowWidth = if (isSmallScreen) 14.dp else 18.dp
    val spacerWidthSpace = if (isSmallScreen) 8.dp else 12.dp


    Log.d("TAG", "NotificationItem: item $item")

    // The launcher is registered during composition so the menu's click handler can launch it
    // later. A null uri, as when the picker is cancelled, changes nothing. Otherwise a copy of the
    // item is saved with soundEnum CUSTOM and the URI as a string.
    val customSoundLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let {
            viewModel.updateNotificationConfig(item.copy(soundEnum = TornSounds.CUSTOM, customSoundUri = uri.toString()))
        }
    }



    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // Weight 1f lets the panel take whatever width is left after the spacer and the
        // fixed-width button row.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(50.dp)
                .background(Color.White, RoundedCornerShape(7.dp, 7.dp, 0.dp, 0.dp))
                .bottomBorder(1.dp, Color.Gray),
            contentAlignment = Alignment.TopStart
        ) {
            // The whole inner row is the tap target that opens the menu.
            Row(
                modifier = Modifier
                    .padding(5.dp)
                    .fillMaxWidth()
                    .clickable { expanded = true },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f).padding(start = 5.dp).wrapContentHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {

                    Text(
                        text = item.name,
                        color = Color.Black,
                        fontSize = textSizeTitle,
                        )

                    // The subtitle shows the title of the item's current sound, so it reflects
                    // whatever the view model last supplied.
                    Text(
                        text = item.soundEnum.title,
                        color = Color.Gray,
                        fontSize = textSizeSubtitle,
                        )
                }
                Image(
                    painter = painterResource(id = R.drawable.ic_arrow),
                    contentDescription = "arrow",
                    modifier = Modifier.padding(start = 8.dp).width(arrowWidth)
                )


                // The menu is declared inside the clickable row, so it is anchored to the panel
                // and sized by dropdownWidth.
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier
                        .width(dropdownWidth)
                        .background(color = Color.White)
                ) {
                    // This effect sits in the menu's content lambda rather than in a click handler.
                    // It runs once each time that content enters composition, such as when the menu
                    // appears.
                    LaunchedEffect(Unit) {
                        AppHelper.vibrate(context)
                    }
                    soundItems.forEachIndexed { index, s ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = s,
                                    color = TornColors.grey_dark,
                                    fontSize = textSizeTitle,)
                            },
                            onClick = {
                                selectedIndex = index
                                expanded = false
                                AppHelper.vibrate(context)
                                if (s.lowercase() == TornSounds.CUSTOM.title.lowercase()) {
                                    // Restricts the picker to content of any audio MIME type.
                                    customSoundLauncher.launch("audio/*")
                                } else {
                                    // Other entries are resolved with findByTitle and written into
                                    // the passed item in place. The same object is then both saved
                                    // and played, so the preview uses the newly chosen sound.
                                    item.soundEnum = TornSounds.findByTitle(s)
                                    viewModel.updateNotificationConfig(item)
                                    viewModel.playSound(item)
                                }

                            }
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.width(spacerWidthSpace))


        // SpaceBetween spreads the three buttons across the fixed 140dp or 170dp width.
        Row(
            modifier = Modifier
                .width(rowWidth)
                .height(20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {

            // The current sound is played only when switching from another state, so tapping an
            // already enabled button just re-saves config 1 without a preview.
            NotificationStatusButton(
                icon = R.drawable.ic_audio_on,
                isActive = isEnabled,
                activeTint = TornColors.green,
                contentDescription = item.name+"enable",
                onClick = {
                    if(item.config != 1) viewModel.playSound(item)
                    viewModel.updateNotificationConfig(item.copy(config = 1))
                }
            )

            // Silent and disabled only store the new config on a copy of the item and play
            // nothing.
            NotificationStatusButton(
                icon = R.drawable.ic_audio_silent,
                isActive = isSilent,
                activeTint = TornColors.grey_dark,
                contentDescription = item.name+"silent",
                onClick = {
                    viewModel.updateNotificationConfig(item.copy(config = 2))
                }
            )

            NotificationStatusButton(
                icon = R.drawable.ic_audio_off,
                isActive = isDisabled,
                activeTint = TornColors.red,
                contentDescription = item.name+"disable",
                onClick = {
                    viewModel.updateNotificationConfig(item.copy(config = 0))
                }
            )
        }
    }
}
