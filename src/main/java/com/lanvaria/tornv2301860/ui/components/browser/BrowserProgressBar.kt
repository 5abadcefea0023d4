/*
 * Draws a full-size linear progress bar in the accent colour that animates toward the page-load
 * percentage it is given.
 */
package com.lanvaria.tornv2301860.ui.components.browser

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.lanvaria.tornv2301860.ui.theme.TornColors

@Composable
fun BrowserProgressBar(
    progress: Int
) {
    // Divides by 100 to map the percentage onto the indicator's 0 to 1 range (45 becomes 0.45),
    // then animates changes so jumps glide.
    val progressReal = animateFloatAsState(targetValue = progress/100f, animationSpec = ProgressIndicatorDefaults.ProgressAnimationSpec).value
    LinearProgressIndicator(progress = progressReal, modifier = Modifier.fillMaxSize(), color = TornColors.colorAccent)
}
