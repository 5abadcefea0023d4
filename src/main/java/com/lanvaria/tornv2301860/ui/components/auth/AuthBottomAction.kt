/*
 * Renders a centered one-line prompt made of a gray label and a bold, theme-colored action word;
 * tapping the action word runs the caller's onClick. Both texts share one Row separated by a 5dp
 * spacer, and only the action text responds to taps.
 */
package com.lanvaria.tornv2301860.ui.components.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvaria.tornv2301860.ui.theme.TornTheme

@Composable
fun AuthBottomAction(
    text: String,
    actionText: String,
    onClick: () -> Unit
) {
    // fillMaxWidth combined with Arrangement.Center centers the label, spacer and action word as
    // one group, while CenterVertically keeps the two texts aligned on the row's middle.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(vertical = 0.dp),
            color = Color.Gray,
            fontSize = 16.sp,
        )
        Spacer(modifier = Modifier
            .width(5.dp)
        )
        // clickable sits on the action text alone, so taps on the gray label or the spacer do
        // nothing; padding() with no arguments adds zero space, leaving the touch area equal to
        // the text bounds.
        Text(
            text = actionText,
            modifier = Modifier
                .padding()
                .clickable {
                    onClick()
                },
            color = TornTheme.colors.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Preview
@Composable
fun AuthBottomActionPreview() {
    // Sample strings and a no-op click let the row be previewed without any navigation wiring.
    AuthBottomAction(
        text = "Don't have an account yet?",
        actionText = "Join here!",
        onClick = {}
    )
}
