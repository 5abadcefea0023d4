/*
 * Builds the sheet from top to bottom: a bold title, a full-width divider, then a padded column
 * with the message, a second divider and two option texts, and finally a row of two equal buttons.
 * Every string is read through the passed Context, not through a string resource lookup. Both
 * buttons act only through browserViewModel, calling hideBottomModalSheet; the outlined button
 * also calls confirmSamsungInfo afterwards. Neither button uses the activity parameter.
 */
package com.lanvaria.tornv2301860.ui.components.info

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.ui.components.general.buttons.TornFilledButton
import com.lanvaria.tornv2301860.ui.components.general.buttons.TornOutlinedButton
import com.lanvaria.tornv2301860.ui.theme.TornColors

/**
 * The bottom sheet that tells Samsung users how to get around the system zoom issue. "Hide" closes
 * it; "Don't show again" also keeps it from showing again.
 */
@Composable
fun SamsungZoomIssueInfo(context: Context, browserViewModel: BrowserViewModel, activity: GeneralActivity) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            context.getString(R.string.samsung_zoom_title),
            Modifier.padding(bottom = 15.dp),
            color = TornColors.grey_dark,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        // A 1dp Spacer with a background acts as the divider; here it spans the sheet's full
        // width, under the title.
        Spacer(Modifier.height(1.dp).fillMaxWidth().background(TornColors.grey_light))
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Text(context.getString(R.string.samsung_zoom_message), Modifier.padding(vertical = 10.dp),
                color = TornColors.grey_dark, fontSize = 15.sp, lineHeight = 20.sp)
            // This divider sits inside the column's 20dp horizontal padding, so it is narrower
            // than the one under the title.
            Spacer(Modifier.height(1.dp).fillMaxWidth().background(TornColors.grey_light))
            Text(context.getString(R.string.samsung_zoom_option_1), Modifier.padding(vertical = 10.dp),
                color = TornColors.grey_dark, fontSize = 15.sp, lineHeight = 20.sp)
            // Only bottom padding is set, because the vertical padding of the text above already
            // leaves a 10dp gap.
            Text(context.getString(R.string.samsung_zoom_option_2), Modifier.padding(bottom = 10.dp),
                color = TornColors.grey_dark, fontSize = 15.sp, lineHeight = 20.sp)
        }
        Row(Modifier.padding(horizontal = 20.dp)) {
            // This column and the one after the spacer both have weight 1f, so they split the
            // row's width equally once the 10dp spacer is taken out.
            Column(Modifier.weight(1f)) {
                TornFilledButton(context.getString(R.string.samsung_zoom_hide), onClick = {
                    browserViewModel.hideBottomModalSheet()
                })
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // This button does the same as Hide, then calls confirmSamsungInfo; that extra
                // call is the only difference between the two buttons.
                TornOutlinedButton(context.getString(R.string.samsung_zoom_never), TornColors.grey_dark_9, onClick = {
                    browserViewModel.hideBottomModalSheet()
                    browserViewModel.confirmSamsungInfo()
                })
            }
        }
    }
}
