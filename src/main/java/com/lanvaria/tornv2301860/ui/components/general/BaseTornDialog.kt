/*
 * Renders a modal dialog as a vertical card built entirely from a DialogContent description. The
 * card stacks an optional title band, a message, a feedback text field and a numeric field, then a
 * caller-supplied composable slot, then up to three full-width buttons in positive, neutral,
 * negative order. Each section is switched on by its own field, so one description can produce
 * anything from a bare message to a small form. The dialog keeps no state of its own: the caller
 * holds the typed text and passes the current strings in, edits come back through the change
 * callbacks, and button clicks go straight to the lambdas in DialogContent.
 */
package com.lanvaria.tornv2301860.ui.components.general

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.lanvaria.tornv2301860.data.DialogContent
import com.lanvaria.tornv2301860.ui.theme.TornColors

/**
 * Both text fields are controlled, so they show exactly feedbackValue and numberValue. A caller
 * that turns on either field must store the new string from the matching callback and pass it
 * back, or keystrokes will not appear. The defaults, empty text and no-op callbacks, suit dialogs
 * that show neither field.
 */
@Composable
fun BaseTornDialog(
    dialogContent: DialogContent,
    feedbackValue: String = "",
    onFeedbackChange: (String) -> Unit = {},
    numberValue: String = "",
    onNumberChange: (String) -> Unit = {},
    onDismissRequest: () -> Unit
) {
    // onDismissRequest fires when the platform asks to close the dialog, such as on a back press
    // or a tap outside. The buttons below never call it, so a button that should close the dialog
    // must do so in its own click lambda.
    Dialog(onDismissRequest = onDismissRequest) {
        // Children are centred both ways, so the stacked rows read as one card in the middle of
        // the dialog window.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .width(500.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A section is skipped only when its string is exactly empty. A title of a single
            // space still draws the grey band.
            if ("" != dialogContent.title) {
                // Only the title band rounds its top corners, by 5 dp. Without a title the card's
                // top edge is square, because the message and field rows have no clip.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(
                            shape = RoundedCornerShape(
                                topStart = 5.dp,
                                topEnd = 5.dp,
                                bottomEnd = 0.dp,
                                bottomStart = 0.dp
                            )
                        )
                        .background(TornColors.grey_light_2),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        modifier = Modifier
                            .padding(
                                horizontal = 10.dp,
                                vertical = 20.dp
                            ),
                        text = dialogContent.title,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.Black,
                        textAlign = TextAlign.Center
                    )
                }
            }
            // The message row uses the same dark grey background as the field rows, so they merge
            // into one panel under the title.
            if ("" != dialogContent.message) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(TornColors.grey_dark),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        modifier = Modifier
                            .padding(20.dp),
                        text = dialogContent.message,
                        fontSize = 14.sp,
                        color = TornColors.grey_dark_9,
                        textAlign = TextAlign.Center
                    )
                }
            }
            if (dialogContent.feedback) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(TornColors.grey_dark),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // The length limits appear only in the placeholder and are not checked here.
                    // With label "Reason", min 10 and max 200, the hint reads "Reason (from 10 up
                    // to 200 chars)". The indicator colours are transparent, so the field shows as
                    // a plain rounded box.
                    TextField(
                        modifier = Modifier
                            .padding(10.dp)
                            .fillMaxWidth(),
                        value = feedbackValue,
                        onValueChange = onFeedbackChange,
                        placeholder = {
                            Text(text = "${dialogContent.feedbackLabel} (from ${dialogContent.feedbackMinLength} up to ${dialogContent.feedbackMaxLength} chars)")
                        },
                        shape = RoundedCornerShape(5.dp),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = TornColors.grey_light_2,
                            unfocusedContainerColor = TornColors.grey_light_2,
                            disabledContainerColor = TornColors.grey_light_2,
                            unfocusedIndicatorColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent
                        )
                    )
                }
            }
            // enterNumber must not be null, because the !! throws otherwise. Any positive value
            // shows the numeric field, and zero or less hides it; the value is not used beyond
            // this test. After this block the caller's content composable is drawn, so custom UI
            // always sits between the inputs and the buttons.
            if (dialogContent.enterNumber!! > 0) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(TornColors.grey_dark),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // The Number keyboard type only asks the keyboard for digits, and
                    // onNumberChange can still receive any text. Parsing and validation belong to
                    // the caller.
                    TextField(
                        modifier = Modifier
                            .padding(10.dp)
                            .fillMaxWidth(),
                        value = numberValue,
                        onValueChange = onNumberChange,
                        shape = RoundedCornerShape(5.dp),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = TornColors.grey_light_2,
                            unfocusedContainerColor = TornColors.grey_light_2,
                            disabledContainerColor = TornColors.grey_light_2,
                            unfocusedIndicatorColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent
                        ),
                        keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number)
                    )
                }
            }
            (dialogContent.content)()
            // Buttons are square, 47 dp tall and black, and they always stack in the fixed order
            // positive, neutral, negative. Each label takes its weight, colour and size from
            // DialogContent; for example, a font size of 16 becomes 16.sp.
            if ("" != dialogContent.positiveButtonTitle) {
                Button(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(47.dp),
                    onClick = dialogContent.positiveButtonClick,
                    shape = RoundedCornerShape(0),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Black,
                        contentColor = Color.White
                    )
                ) {
                    Text(
                        text = dialogContent.positiveButtonTitle,
                        fontWeight = if (dialogContent.positiveButtonBolded) FontWeight.Bold else FontWeight.Normal,
                        color = dialogContent.positiveButtonColor,
                        fontSize = dialogContent.positiveButtonFontSize.sp
                    )
                }
            }
            if ("" != dialogContent.neutralButtonTitle) {
                Button(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(47.dp),
                    onClick = dialogContent.neutralButtonClick,
                    shape = RoundedCornerShape(0),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Black,
                        contentColor = Color.White
                    )
                ) {
                    Text(
                        text = dialogContent.neutralButtonTitle,
                        fontWeight = if (dialogContent.neutralButtonBolded) FontWeight.Bold else FontWeight.Normal,
                        color = dialogContent.neutralButtonColor,
                        fontSize = dialogContent.neutralButtonFontSize.sp
                    )
                }
            }
            // Clipping before the height rounds this button's bottom corners by 5 dp so it closes
            // off the card. When the negative title is empty, the last visible button keeps square
            // corners.
            if ("" != dialogContent.negativeButtonTitle) {
                Button(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(
                            shape = RoundedCornerShape(
                                topStart = 0.dp,
                                topEnd = 0.dp,
                                bottomEnd = 5.dp,
                                bottomStart = 5.dp
                            )
                        )
                        .height(47.dp),
                    onClick = dialogContent.negativeButtonClick,
                    shape = RoundedCornerShape(0),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Black,
                        contentColor = Color.White
                    )
                ) {
                    Text(
                        text = dialogContent.negativeButtonTitle,
                        fontWeight = if (dialogContent.negativeButtonBolded) FontWeight.Bold else FontWeight.Normal,
                        color = dialogContent.negativeButtonColor,
                        fontSize = dialogContent.negativeButtonFontSize.sp
                    )
                }
            }
        }
    }
}
