/*
 * Opens the path held in the url manager dialog as a new tab and then closes the dialog.
 */
package com.lanvaria.tornv2301860.ui

import android.view.View
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.ui.views.UrlManagerDialogBuilder

internal class OpenInNewTabClickListener(private val listener: OpenUrlManagerClickListener,private  val serverService: ServerService,  private  val urlManagerDialogBuilder: UrlManagerDialogBuilder) : View.OnClickListener {

    override fun onClick(v: View) {
        // Reads the dialog's url property, whereas GoToUrlClickListener uses getEnteredUrl.
        val tab = listener.activity!!.browserUtils.getCustomTabConfiguration(serverService.serverUrl + urlManagerDialogBuilder.url)
        val collectionPagerAdapter = listener.activity!!.collectionPagerAdapter
        collectionPagerAdapter!!.addTab(tab)
        // After the tab is added, the activity updates the active tab and the close-tab button,
        // and only then is the dialog dismissed.
        listener.activity!!.setActiveTab()
        listener.activity!!.handleCloseTabButton()
        urlManagerDialogBuilder.dismiss()
    }
}
