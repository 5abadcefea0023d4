/*
 * Shows the fixed login banner drawable stretched across the full available width at a height of
 * 220dp. A preview function renders it on its own for the design tool.
 */
package com.lanvaria.tornv2301860.ui.components.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.lanvaria.tornv2301860.R

@Composable
fun AuthBanner() {
    // ContentScale.Crop scales the drawable to cover the whole width by 220dp box and cuts off
    // whatever overflows, so the box never shows empty bands whatever the image's aspect ratio.
    Image(
        painter = painterResource(id = R.drawable.login_banner),
        contentDescription = "",
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp),
        contentScale = ContentScale.Crop
    )
}

@Preview
@Composable
fun AuthBannerPreview() {
    AuthBanner()
}
