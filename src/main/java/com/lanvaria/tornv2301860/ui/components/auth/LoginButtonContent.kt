/*
 * Holds the label for the login button, as a RowScope composable meant to be passed as button
 * content.
 */
package com.lanvaria.tornv2301860.ui.components.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.Locale

/**
 * Content of the login button.
 */
internal object LoginButtonContent {
    val content: @Composable RowScope.() -> Unit = {
        Text(
            "login".uppercase(Locale.ROOT),
            modifier = Modifier.padding(horizontal = 35.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
