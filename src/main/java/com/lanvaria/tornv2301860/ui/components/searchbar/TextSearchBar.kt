/*
 * A controlled search input: the caller owns the text and receives each edit, focus change, clear
 * tap and Done action through separate callbacks.
 */
package com.lanvaria.tornv2301860.ui.components.searchbar

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction

/** A one-line search field with a clear button; the keyboard's Done calls onDone. */
@Composable
fun TextSearchBar(
    modifier: Modifier = Modifier,
    text: String,
    hint: String,
    onDone: () -> Unit,
    onCleared: () -> Unit,
    onFocusChange: (FocusState) -> Unit,
    onQueryChanged: (String) -> Unit,
) {
    // The field shows only the text the caller passes back in; if onQueryChanged does not update
    // that state, typing has no visible effect.
    OutlinedTextField(
        value = text,
        onValueChange = onQueryChanged,
        modifier = modifier.onFocusChanged(onFocusChange),
        placeholder = { Text(hint) },
        singleLine = true,
        trailingIcon = {
            IconButton(onClick = onCleared) {
                // The clear button shows a text glyph rather than an icon, so no icon resource is
                // needed.
                Text("\u00D7")
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}
