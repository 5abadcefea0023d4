/*
 * Renders an admin panel in Compose: a centred title, then one clickable row per item held by an
 * AdminViewModel, each with an icon and a title. The view model is built by a factory from the
 * browser and app view models, the activity and an APIService on the application context. Its
 * items, chosen server, server list and dropdown flag are collected as state, so any emission
 * recomposes the rows. Rows are split into groups by a divider, and the server item also shows the
 * chosen server with a dropdown for switching it.
 */
package com.lanvaria.tornv2301860.ui.components.admin

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.lanvaria.tornv2301860.enums.AdminPanelItems
import com.lanvaria.tornv2301860.model.AdminViewModel
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.services.APIService
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.ui.theme.TornColors

@Composable
fun AdminPanel(
    browserViewModel: BrowserViewModel,
    appViewModel: AppViewModel,
    activity: GeneralActivity
) {
    val context = LocalContext.current
    // The initializer runs only when the current ViewModelStoreOwner has no AdminViewModel yet.
    // Later recompositions reuse that instance, so arguments passed on later calls are ignored.
    val adminViewModel = viewModel<AdminViewModel>(
        factory = viewModelFactory {
            initializer {
                AdminViewModel(
                    context = context.applicationContext,
                    apiService = APIService(context.applicationContext),
                    browserViewModel = browserViewModel,
                    appViewModel = appViewModel,
                    activity = activity
                )
            }
        }
    )

    Text(
        text = "Admin Panel",
        modifier = Modifier
            .fillMaxWidth(),
        color = TornColors.Black,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )

    // Each value is the flow's current state, and a new emission triggers recomposition of this
    // composable.
    val items by adminViewModel.adminItems.collectAsState()
    val serverName by adminViewModel.chosenServer.collectAsState()
    val serversList by adminViewModel.serversList.collectAsState()
    val serversDropdown by adminViewModel.serversDropdown.collectAsState()

    // This is a plain local, not remembered state, so it restarts at 0 on every recomposition. It
    // only tracks the previous row's group because rows are composed in list order within one
    // pass.
    var groupValue = 0

    // With three items, index 0 gets no top padding, indices 1 and 2 get 16dp on top, and only
    // index 2 gets 16dp on the bottom. A single item gets 0dp on top and 16dp on the bottom.
    items.forEachIndexed { index, adminPanelItem ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 15.dp,
                    top = if (index > 0) 16.dp else 0.dp,
                    end = 15.dp,
                    bottom = if (index == items.size - 1) 16.dp else 0.dp
                )
                .clickable { adminPanelItem.action() },
            verticalAlignment = Alignment.Top
        ) {
            Column {
                // The row aligns its children to the top, so this spacer moves the icon down next
                // to the title rather than the row's upper edge.
                Spacer(modifier = Modifier.height(16.dp))
                Image(
                    painter = painterResource(id = adminPanelItem.image),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
            }

            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp)
            ) {
                // Separate the first item of a new group with a line
                if (groupValue < adminPanelItem.group && index > 0)
                    // A divider appears only when the group number strictly rises. For groups
                    // 0,0,1,1,2, dividers appear before indices 2 and 4. A drop, such as 2 then 1,
                    // or a repeated group gets no divider.
                    Divider(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp),
                        color = TornColors.Grey_dark_3
                    )

                // This update comes after the check so that the next row compares against this
                // row's group.
                groupValue = adminPanelItem.group

                Row(
                    modifier = Modifier
                        .padding(top = 15.dp)
                ) {
                    Text(
                        text = adminPanelItem.title,
                        color = TornColors.Black
                    )

                    // Only the SERVER item shows the chosen server name and owns the dropdown.
                    // Every other item shows just its title.
                    if (adminPanelItem.name == AdminPanelItems.SERVER) {
                        Text(
                            text = serverName,
                            color = TornColors.ColorAccent
                        )

                        // Visibility follows the serversDropdown flow. Dismissing the menu writes
                        // false back through the view model, so the menu stays closed on the next
                        // recomposition.
                        DropdownMenu(
                            expanded = serversDropdown,
                            onDismissRequest = {
                                adminViewModel.showServerDropdown(false)
                            },
                            modifier = Modifier
                                .width(250.dp)
                                .background(TornColors.White)
                        ) {
                            serversList.forEach { server ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            text = server,
                                            color = TornColors.Grey_dark,
                                            fontSize = 14.sp
                                        )
                                    },
                                    onClick = {
                                        adminViewModel.showServerDropdown(false)
                                        adminViewModel.changeServer(server)
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
