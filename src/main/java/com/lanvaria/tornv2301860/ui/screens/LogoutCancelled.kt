package com.lanvaria.tornv2301860.ui.screens

import com.lanvaria.tornv2301860.model.AppViewModel
import app.browser3.AppHelper

/** "No" of the logout confirmation: only closes the dialog, with a tick of feedback. */
class LogoutCancelled(private val appViewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        appViewModel.hideTornDialog()
        AppHelper.vibrate(appViewModel.activity)
    }
}
