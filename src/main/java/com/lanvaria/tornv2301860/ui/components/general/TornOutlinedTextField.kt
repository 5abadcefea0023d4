/*
 * Renders a full-width, single-line outlined text field 60dp tall whose text is owned by the
 * caller: each edit goes to onValueChange and appears only once the caller passes the new value
 * back. The isValid flag drives both the error styling and the supporting line, so the caller
 * decides what counts as valid. An optional AutoFillElement connects the field to autofill through
 * the autofill modifier, using its types and onFill callback.
 */
package com.lanvaria.tornv2301860.ui.components.general

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.lanvaria.tornv2301860.ui.theme.TornColors
import com.lanvaria.tornv2301860.ui.theme.TornTheme
import com.lanvaria.tornv2301860.utils.AutoFillElement
import com.lanvaria.tornv2301860.utils.autofill

/**
 * By default the IME shows a Done action whose handler does nothing, and the text is shown as
 * typed; passing a password transformation masks it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TornOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    isValid: Boolean,
    keyboardOptions: KeyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
    keyboardActions: KeyboardActions = KeyboardActions(onDone = { }),
    visualTransformation: VisualTransformation = VisualTransformation.None,
    autoFill: AutoFillElement? = null
) {
    // In the colors below the cursor stays black even in error, the focused border takes the theme
    // primary, and the error state uses TornColors.red.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            // Autofill is only attached when an element is given
            .let { modifier ->
                if (autoFill != null) modifier.autofill(autoFill.types, autoFill.onFill) else modifier
            },
        textStyle = TextStyle(color = Color.Black),
        label = { Text(text = label, style = TextStyle(color = TornTheme.colors.primary)) },
        supportingText = {
            when(isValid) {
                // The slot is still supplied when valid but draws nothing, so no helper text
                // appears.
                true -> {}
                // When invalid, a fixed message appears under the field while isError turns the
                // border and label red.
                false -> {
                    Text(
                        text = "Limit: test",
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        },
        isError = !isValid,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = RoundedCornerShape(7.dp),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = Color.Black,
            errorCursorColor = Color.Black,
            focusedBorderColor = TornTheme.colors.primary,
            unfocusedBorderColor = Color.Gray,
            errorBorderColor = TornColors.red,
            errorLabelColor = TornColors.red
        )
    )
}
