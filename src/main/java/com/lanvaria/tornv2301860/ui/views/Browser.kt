/*
 * Switches the soft keyboard to numbers when page script reports that the focused field's id
 * equals "number".
 */
package com.lanvaria.tornv2301860.ui.views

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.JavascriptInterface
import android.webkit.WebView

class Browser @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    WebView(context, attrs, defStyleAttr) {

    // check in which field input will focus
    private var focusInputID = ""

    // if input id match with this keyword then change keyboard to numbers
    private val inputKeyword = "number"

    /**
     * The id from onFocusIn is checked when the input connection is built. On a match, the number
     * input type is set and the id is cleared, so only this one connection gets a numeric
     * keyboard.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val conn = super.onCreateInputConnection(outAttrs)
        if (focusInputID.isNotEmpty() && focusInputID != "" && focusInputID == inputKeyword) {
            outAttrs.inputType = InputType.TYPE_CLASS_NUMBER
            focusInputID = ""
        }
        return conn
    }

    inner class JSBridge {
        @Suppress("UNUSED")
        @JavascriptInterface
        fun onFocusIn(szFocusInputID: String) {
            focusInputID = szFocusInputID
        }
    }
}
