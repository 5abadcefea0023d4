/*
 * Holds the label for the forgot-password text button, as a RowScope composable meant to be passed
 * as the button's content, showing the localized string resource in the theme's primary color.
 */
package com.lanvaria.tornv2301860.ui.components.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.ui.theme.TornTheme

/**
 * Content of the "forgot password" text button.
 */
internal object ForgotPasswordButtonContent {
    val content: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.login_forgot_password_button),
            color = TornTheme.colors.primary
        )
    }
}
