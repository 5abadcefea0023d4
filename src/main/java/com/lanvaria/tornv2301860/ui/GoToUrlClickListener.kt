/*
 * Handles the url manager's go button by loading the typed path in the current tab and then
 * closing the dialog.
 */
package com.lanvaria.tornv2301860.ui

import android.view.View
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.ui.views.UrlManagerDialogBuilder

internal class GoToUrlClickListener(private val listener: OpenUrlManagerClickListener, private val serverService: ServerService, private val urlManagerDialogBuilder: UrlManagerDialogBuilder) : View.OnClickListener {
    override fun onClick(v: View) {
        // The entered text is appended unchanged, so it acts as a suffix of serverUrl rather than
        // a full address.
        val url = serverService.serverUrl + urlManagerDialogBuilder.getEnteredUrl()
        listener.activity!!.currentTabFragment!!.loadUrl(url)
        urlManagerDialogBuilder.dismiss()
    }
}
