/*
 * The logout dialog's yes button calls the activity's logout with false.
 */
package com.lanvaria.tornv2301860.ui

import android.content.DialogInterface

internal class LogoutConfirmClickListener(private val listener: LogoutClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        listener.activity!!.logout(false)
    }
}
