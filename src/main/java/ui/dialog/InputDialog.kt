/*
 * Shows an alert dialog without a title, holding one hinted text field and a submit button.
 * Pressing submit copies the field's text into input and dismisses the dialog.
 */
package ui.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lanvaria.tornv2301860.R

class InputDialog(context: Context, hint: String?) : AlertDialog(context, R.style.AppAlertDialog){
    val dialogView: View = LayoutInflater.from(context).inflate(R.layout.dialog_input, null)
    val inputField: TextInputEditText
    /**
     * Stays empty until submit is pressed; dismissing the dialog any other way leaves it
     * unchanged.
     */
    var input: String = ""

    init {
        // The no-title feature has to be requested before the dialog's content is created.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setView(dialogView)

        inputField = dialogView.findViewById<TextInputEditText>(R.id.inputField)
        dialogView.findViewById<TextInputLayout>(R.id.inputLayout).hint = hint
        dialogView.findViewById<View>(R.id.submitButton).setOnClickListener {
            input = inputField.text.toString()
            dismiss()
        }
    }
}
