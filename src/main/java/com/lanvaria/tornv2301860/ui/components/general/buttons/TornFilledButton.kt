/*
 * Renders a full-width, dark grey button whose label is shown in upper case and whose click runs
 * the caller's handler and then calls AppHelper.vibrate. The context for that
 * call is read during composition and captured by the click lambda.
 */
package com.lanvaria.tornv2301860.ui.components.general.buttons

import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.unit.dp
import app.browser3.AppHelper

@Composable
fun TornFilledButton(
    text: String = "button",
    onClick: () -> Unit
) {
    // Read here because composition locals can only be read inside a composable, not from within
    // the click lambda.
    val context = LocalContext.current

    Box(
        contentAlignment = Alignment.TopStart
    ) {
        // The 15dp vertical padding is applied before the 47dp height, so the button takes 77dp of
        // layout space while drawing 47dp tall.
        Button(
            onClick = {
                onClick()
                AppHelper.vibrate(context)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(0.dp, 15.dp)
                .height(47.dp)
                .align(Alignment.Center),
            shape = RoundedCornerShape(15),
            colors = ButtonDefaults.buttonColors(
                Color(0xFF414141),
                Color.White
            )
        ) {
            Text(
                text = text.uppercase(),
                fontWeight = FontWeight.Bold
            )
        }
    }
}
