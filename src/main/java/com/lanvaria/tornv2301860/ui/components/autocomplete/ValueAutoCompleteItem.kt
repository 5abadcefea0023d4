/*
 * Draws one autocomplete suggestion as a full-width row, with a fixed history icon followed by the
 * suggestion text. It holds no state and handles no clicks, so any selection behaviour has to come
 * from whatever wraps it.
 */
package com.lanvaria.tornv2301860.ui.components.autocomplete

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.ui.theme.TornColors

/**
 * The given string is shown verbatim. An empty string still produces a row with the icon and
 * spacer.
 */
@Composable
fun ValueAutoCompleteItem(item: String) {

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start

    ) {

        // With the Column's 10dp above and below, this padding leaves 12dp above and 18dp below
        // the icon and text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(0.dp, 2.dp, 0.dp, 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // The icon is fixed at 20 by 20dp and uses the muted inactive-toolbar tint, unlike the
            // lighter text colour.
            Icon(
                painter = painterResource(id = R.drawable.history),
                contentDescription = "history",
                modifier = Modifier
                    .height(20.dp)
                    .width(20.dp),
                tint = TornColors.toolbar_inactive_item,
            )
            // A 10dp gap separates the icon from the text.
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = item, color = TornColors.grey_light_3, style = MaterialTheme.typography.subtitle2
            )
        }
    }
}
