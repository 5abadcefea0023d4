/*
 * Draws a full-width section header: the given text in bold gray capitals, centered between two
 * horizontal rules, each a light gray 2 dp stripe over a white 2 dp stripe. Both rule columns
 * carry weight, so the label takes its natural width first and the rules share what is left.
 */
package com.lanvaria.tornv2301860.ui.components.general

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvaria.tornv2301860.ui.theme.TornColors

@Composable
fun HorizontalDoubleColorDivider(
    text: String
) {
    // The 10 dp vertical padding spaces the header from its neighbours, and each child overrides
    // Alignment.Top with its own CenterVertically.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // The 4 dp height holds exactly the two stacked 2 dp stripes. Equal weight 1f on both side
        // columns splits the leftover width evenly: a 360 dp row with a 100 dp label gives each
        // rule 130 dp.
        Column(
            Modifier
                .height(4.dp)
                .align(Alignment.CenterVertically)
                .weight(1f),  // The divider will fill the available width
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .height(2.dp)
                    .background(Color(0xFFE5E5E5))
                    .fillMaxWidth()
            )
            Box(
                modifier = Modifier
                    .height(2.dp)
                    .background(TornColors.white)
                    .fillMaxWidth()
            )
        }


        Column(
            Modifier
                .align(Alignment.CenterVertically),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // uppercase() follows locale-independent rules, and the 15 dp start and end padding
            // keeps a gap between the label and each rule.
            Text(
                text.uppercase(),
                Modifier.padding(start = 15.dp, end = 15.dp),
                color = Color.Gray,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // This mirrors the left rule, so stripe colors and heights must change in both columns to
        // keep the header symmetric.
        Column(
            Modifier
                .height(4.dp)
                .align(Alignment.CenterVertically)
                .weight(1f),  // The divider will fill the available width
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .height(2.dp)
                    .background(Color(0xFFE5E5E5))
                    .fillMaxWidth()
            )
            Box(
                modifier = Modifier
                    .height(2.dp)
                    .background(TornColors.white)
                    .fillMaxWidth()
            )
        }
    }
}
