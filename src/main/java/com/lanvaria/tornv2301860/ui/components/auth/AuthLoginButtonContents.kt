/*
 * Gathers the forgot-password and login button contents in one object, as composable RowScope
 * lambdas reused from their own objects.
 */
package com.lanvaria.tornv2301860.ui.components.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object AuthLoginButtonContents {

    internal val forgotPasswordButtonContent: @Composable RowScope.() -> Unit = ForgotPasswordButtonContent.content

    internal val loginButtonContent: @Composable RowScope.() -> Unit = LoginButtonContent.content
}
