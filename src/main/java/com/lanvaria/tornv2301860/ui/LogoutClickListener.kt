/*
 * Asks for confirmation before logging out, using a dark-themed dialog. Yes goes to
 * LogoutConfirmClickListener, and cancel has no listener, so it only closes the dialog.
 */
package com.lanvaria.tornv2301860.ui

import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanvaria.tornv2301860.R

internal class LogoutClickListener(val activity: AppActivity?) : View.OnClickListener {
    override fun onClick(v: View) {
        // The built dialog is kept on the activity's alertDialog field before it is shown.
        activity!!.alertDialog = MaterialAlertDialogBuilder(
            activity,
            R.style.ThemeOverlay_AppCompat_Dark)
            .setTitle(R.string.settings_logout_confirmation)
            .setMessage(R.string.settings_logout_message)
            .setPositiveButton(R.string.settings_yes,
                LogoutConfirmClickListener(this))
            .setNeutralButton(R.string.settings_cancel, null)
            .create()
        activity!!.alertDialog!!.show()
    }
}
