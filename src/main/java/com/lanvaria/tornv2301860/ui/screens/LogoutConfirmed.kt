package com.lanvaria.tornv2301860.ui.screens

import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.utils.GeneralUtils

/** "Yes" of the logout confirmation: logs out, with a tick of feedback. */
class LogoutConfirmed(private val appViewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        appViewModel.logout()
        GeneralUtils.performHapticFeedback(appViewModel.activity)
    }
}
