package com.lanvaria.tornv2301860.ui.screens

import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.utils.GeneralUtils

/** "No" of the logout confirmation: only closes the dialog, with a tick of feedback. */
class LogoutCancelled(private val appViewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        appViewModel.hideTornDialog()
        GeneralUtils.performHapticFeedback(appViewModel.activity)
    }
}
