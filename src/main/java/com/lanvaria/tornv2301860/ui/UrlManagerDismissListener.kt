/*
 * Clears the activity's url-manager flag when the dialog closes, so the forbidden-url check in
 * OpenUrlManagerClickListener no longer blocks.
 */
package com.lanvaria.tornv2301860.ui

import android.content.DialogInterface

internal class UrlManagerDismissListener(private val listener: OpenUrlManagerClickListener) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        listener.activity!!.isUrlManagerActive = false
    }
}
