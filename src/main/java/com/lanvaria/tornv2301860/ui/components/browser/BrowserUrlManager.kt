/*
 * Shows a full-width dialog for viewing, editing and jumping to a browser URL, driven by
 * BrowserViewModel. Each time the dialog content composes, it reads the stored browser history and
 * turns it into path-only autocomplete suggestions. Picking a suggestion or pressing Go on the
 * keyboard loads serverUrl plus the path into the current web view and then closes the dialog. The
 * bottom row copies the current tab's full URL to the clipboard or opens the current web view's
 * URL in a new tab. Every way of closing the dialog goes through hideUrlManager.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.database.AppDatabase
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.ui.components.autocomplete.AutoCompleteBox
import com.lanvaria.tornv2301860.ui.components.autocomplete.utils.asAutoCompleteEntities
import com.lanvaria.tornv2301860.ui.components.general.buttons.TornButtonWithIcon
import com.lanvaria.tornv2301860.ui.theme.TornColors

@Composable
fun BrowserUrlManager(browserViewModel: BrowserViewModel) {
    // Collected as state so the new-tab button reads the latest web view, and this composable
    // recomposes when currentWebView changes.
    val web = browserViewModel.currentWebView.collectAsState()

    Dialog (
        onDismissRequest = {
            browserViewModel.hideUrlManager()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // db stuff
        val db = AppDatabase.getAppDatabase(browserViewModel.activity)
        // This query runs synchronously each time the dialog content composes. Because the list is
        // reversed before distinctBy, the copy that is kept is the last one in getAll's order. For
        // example, [A(x), B(y), C(x)] becomes [C, B, A] and then [C, B]. Entries whose URL
        // contains "sid=Auth" are never suggested.
        val history = db.browserHistoryDao().getAll().asReversed().filter { !it.url.contains("sid=Auth") }.distinctBy { it.url }
        val historyTuples = history.map { it.title to it.url.replace(browserViewModel.serverService.serverUrl, "") }
        // Suggestions match on the path only, never the title, ignoring case. An empty query
        // matches every entry, because contains("") is true.
        val autoCompleteEntities = historyTuples.asAutoCompleteEntities { item, query ->
            item.second.contains(query, ignoreCase = true)
        }

        // url state
        // This starts the field at the current tab's path when the dialog content first composes.
        // If there is no tab or no URL, the field starts as "".
        val autoCompleteUrl = remember {
            mutableStateOf(browserViewModel.currentBrowserTabFragment.value?.url?.replace(browserViewModel.serverService.serverUrl, "") ?: "")
        }

        Column (
            modifier = Modifier
                .wrapContentHeight()
                .padding(horizontal = 15.dp)
                .background(
                    TornColors.black,
                    shape = RoundedCornerShape(10.dp)
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 15.dp, start = 20.dp, end = 20.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "URL manager",
                    color = TornColors.grey_light_2,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )

                // The weighted spacer takes the remaining width, which pushes the close icon to
                // the right edge.
                Spacer(modifier = Modifier.weight(1f))

                Image(
                    painter = painterResource(R.drawable.ic_url_manager_close),
                    contentDescription = "Close URL Manager",
                    modifier = Modifier
                        .size(20.dp)
                        .padding(top = 0.dp)
                        .clickable {
                            // The close icon calls the same hideUrlManager as a tap outside the
                            // dialog, so both ways of closing behave alike.
                            browserViewModel.hideUrlManager()
                        },
                    colorFilter = ColorFilter.tint(TornColors.grey_dark)
                )
            }
            Column (
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 0.dp)
            ) {
                Column{
                    // The TextField passed as content is the input. The suggestions are the
                    // filtered history pairs, rendered by itemContent below.
                    AutoCompleteBox(
                        items = autoCompleteEntities,
                        itemContent = { item ->
                            Text(
                                text = item.value.second,
                                color = TornColors.grey_ultra_light,
                                fontSize = 14.sp,
                                modifier = Modifier.clickable {
                                    // The field text is set before loading. The server prefix is
                                    // added back because the suggestion holds only the path.
                                    autoCompleteUrl.value = item.value.second
                                    // If there is no current web view, the safe call skips
                                    // loading, but the dialog still closes.
                                    browserViewModel.currentWebView.value?.loadUrl(browserViewModel.serverService.serverUrl + item.value.second)
                                    browserViewModel.hideUrlManager()
                                }
                            )
                        },
                        content = {
                            TextField(
                                value = autoCompleteUrl.value,
                                onValueChange = { autoCompleteUrl.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                                keyboardActions = KeyboardActions(
                                    onGo = {
                                        browserViewModel.currentWebView.value?.loadUrl(browserViewModel.serverService.serverUrl + autoCompleteUrl.value)
                                        browserViewModel.hideUrlManager()
                                    }
                                )
                            )
                        }
                    )
                }
            }
            // Separates the URL input from the action buttons.
            Divider(color = TornColors.grey_dark_2, thickness = 1.dp)
            Row (
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Copies the tab's full URL, server prefix included, unlike the text in the field.
                // If there is no tab, it copies an empty string.
                TornButtonWithIcon(
                    onClick = {
                        val clipboard = browserViewModel.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("URL", browserViewModel.currentBrowserTabFragment.value?.url ?: ""))
                    },
                    image = R.drawable.ic_url_manager_copy_link,
                    text = stringResource(R.string.browser_link_copy),
                    color = TornColors.grey_ultra_light,
                    fontSize = 14.sp
                )
                Spacer(modifier = Modifier.weight(1f))
                // Uses the collected web view's URL, which may be null. That null is passed to
                // openNewTab unchanged.
                TornButtonWithIcon(
                    onClick = {
                        browserViewModel.openNewTab(web.value?.url)
                    },
                    image = R.drawable.ic_url_manager_open_new_tab,
                    text = stringResource(R.string.browser_link_new_tab),
                    color = TornColors.grey_ultra_light,
                    fontSize = 14.sp
                )
            }
        }
    }
}
