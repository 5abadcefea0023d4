/*
 * Draws a full-width outlined button, white by default with black text and a 1dp black border,
 * whose upper-cased label is centred across the button. Clicking runs the caller's handler and
 * then AppHelper.vibrate with the context captured at composition. Callers can
 * change the fill colour and the space above and below the button.
 */
package com.lanvaria.tornv2301860.ui.components.general.buttons

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.browser3.AppHelper

@Composable
fun TornOutlinedButton(
    text: String = "button",
    containerColor: Color = Color.White,
    verticalPadding: Dp = 15.dp,
    onClick: () -> Unit
) {
    val context = LocalContext.current

    Box(
        contentAlignment = Alignment.TopStart
    ) {
        // verticalPadding is added above and below the 47dp height, so with the 15dp default the
        // button occupies 77dp; RoundedCornerShape(15) rounds the corners to 15% of the shorter
        // side, about 7dp here.
        Button(
            onClick = {
                onClick()
                AppHelper.vibrate(context)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(0.dp, verticalPadding)
                .height(47.dp),
            shape = RoundedCornerShape(15),
            colors = ButtonDefaults.buttonColors(
                containerColor,
                Color.Black
            ),
            border = BorderStroke(1.dp, Color.Black),
            contentPadding = PaddingValues(5.dp)
        ) {
            // Filling the width with centred alignment keeps wrapped labels centred inside the 5dp
            // content padding.
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(0.dp),
                text = text.uppercase(),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}
