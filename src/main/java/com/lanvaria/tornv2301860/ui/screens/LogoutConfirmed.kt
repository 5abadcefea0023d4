package com.lanvaria.tornv2301860.ui.screens

import com.lanvaria.tornv2301860.model.AppViewModel
import app.browser3.AppHelper

/** "Yes" of the logout confirmation: logs out, with a tick of feedback. */
class LogoutConfirmed(private val appViewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        appViewModel.logout()
        AppHelper.vibrate(appViewModel.activity)
    }
}
