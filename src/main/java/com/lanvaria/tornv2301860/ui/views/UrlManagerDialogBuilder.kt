/*
 * Builds an untitled dialog around the url_manager layout. The dialog shows a URL field hinted
 * with the domain name, a close button, and action buttons whose click handlers the caller
 * supplies. The constructor inflates the view and wires only closing. Callers then fill the field
 * with setInitialUrl, attach actions with the three listener setters, and read the edited text
 * back with getEnteredUrl.
 */
package com.lanvaria.tornv2301860.ui.views

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lanvaria.tornv2301860.R

class UrlManagerDialogBuilder(context: Context,
                              domainName: String
) : AlertDialog(context, R.style.UrlManagerDialogBuilder) {
    /**
     * Holds the last value passed to setInitialUrl. It does not follow later edits; getEnteredUrl returns the
     * field's current text.
     */
    var url: String? = ""
    private val urlField: TextInputEditText
    private val copyLink: View.OnClickListener = View.OnClickListener {  }
    var dialogView: View
    init {
        // Hide the dialog title
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(context)
        dialogView = inflater.inflate(R.layout.url_manager, null)
        setView(dialogView)
        urlField = (dialogView.findViewById<View>(R.id.url_manager_field_url) as TextInputEditText)
        val urlTextField: TextInputLayout = (dialogView.findViewById<View>(R.id.url_manager_field) as TextInputLayout)
        // The domain name goes on the outer layout's hint, not the inner field, so it shows while
        // the field is empty.
        urlTextField.hint=domainName

        dialogView.findViewById<View>(R.id.url_manager_close)!!.setOnClickListener { dismiss() }
    }

    fun getEnteredUrl():String {
        return urlField.text.toString()
    }

    fun setInitialUrl(url: String?) {
        this.url = url
        this.urlField.setText(url)
    }

    /**
     * Each setter replaces any listener set earlier on the same button, and the !! lookups throw
     * if the layout lacks that id.
     */
    fun setOnOpenInNewTabListener(onOpenInNewTab: View.OnClickListener) {
        dialogView.findViewById<View>(R.id.url_manager_open_in_new_tab)!!.setOnClickListener(onOpenInNewTab)
    }

    fun setOnGoToUrlListener(onGoToUrlListener: View.OnClickListener) {
        dialogView.findViewById<View>(R.id.url_manager_button_go)!!.setOnClickListener(onGoToUrlListener)
    }

    fun setCopyLinkListener(copyLink: View.OnClickListener) {
        dialogView.findViewById<View>(R.id.url_manager_copy_link)!!.setOnClickListener(copyLink)
    }
}
