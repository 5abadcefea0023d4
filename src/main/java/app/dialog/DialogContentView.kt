/*
 * Renders one of two composable bodies, chosen by switchIndex, as a parameterless composable
 * function. Index 0 wraps a supplied container lambda in a Box tagged with the "Container" layout
 * id and draws it through drawLabelCutout, using a label size state, padding and an alignment
 * derived from a label position. Every other index builds a dialog column from a DialogContent: an
 * optional title, a message, feedback and number fields, the caller's own content, then up to
 * three buttons. The text fields only display State values and hand each edit to the AppViewModel,
 * so typed text appears only once the view model updates those states.
 */
package app.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvaria.tornv2301860.data.DialogContent
import com.lanvaria.tornv2301860.model.AppViewModel
import app.theme.AppColors

/**
 * The four untyped arguments mean different things per branch, and each branch casts them to the
 * type it needs; a mismatch throws ClassCastException during composition.
 */
class DialogContentView(
    val content: Any,
    val contentState: Any,
    val viewModel: Any,
    val inputState: Any,
    val switchIndex: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        when (this.switchIndex) {
            // Container slot laid out under the "Container" id; the label area is cut out when drawing.
            0 -> {
                // The size is passed on as the property reference labelSize::value rather than as
                // a read value, so this composition itself does not read the state.
                val labelSize = this.content as MutableState<Size>
                val labelPosition = this.contentState as d0.a1_2
                val paddingValues = this.viewModel as PaddingValues
                val container = this.inputState as @Composable () -> Unit
                // Recomputed on every composition of this branch, so the cutout alignment always
                // matches the current labelPosition.
                val cutoutAlignment = labelAlignment(labelPosition)
                // propagateMinConstraints hands the Box's incoming minimum size to the container
                // child, so the child cannot measure smaller than the slot requires.
                Box(
                    modifier = Modifier.layoutId("Container")
                        .drawWithContent { drawLabelCutout(labelSize::value, paddingValues, cutoutAlignment) },
                    propagateMinConstraints = true,
                ) {
                    container()
                }
            }

            else -> {
                // The else branch covers every switchIndex other than 0, including negative
                // values.
                val content = this.content as DialogContent

                // Read only when content.feedback is true; the field shows this value and never
                // writes it back.
                val feedbackText = this.contentState as State<String>

                // Receives every keystroke from both text fields through onFeedbackChange and
                // onNumberChange.
                val viewModel = this.viewModel as AppViewModel

                val numberText = this.inputState as State<String>

                // fillMaxWidth comes first, so the 500.dp width that follows is limited by the
                // constraints it sets.
                Column(
                    modifier = Modifier.fillMaxWidth().width(500.dp),
                    verticalArrangement = Arrangement.c,
                    horizontalAlignment = Alignment.A,
                ) {
                    // The title row appears only for a non-empty title; rounding its top corners
                    // by 5.dp gives the dialog rounded upper corners.
                    if (content.title != "") {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(5.dp, 5.dp, 0.dp, 0.dp))
                                .background(AppColors.accent),
                            horizontalArrangement = Arrangement.c,
                            verticalAlignment = Alignment.w,
                        ) {
                            Text(
                                text = content.title,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 20.dp),
                                color = Color.b,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.f,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    // The message row is skipped when the message is empty, but the feedback field
                    // below still uses the message as its placeholder.
                    if (content.message != "") {
                        Row(
                            modifier = Modifier.fillMaxWidth().background(AppColors.contentBackground),
                            horizontalArrangement = Arrangement.c,
                            verticalAlignment = Alignment.w,
                        ) {
                            Text(
                                text = content.message,
                                modifier = Modifier.padding(10.dp, 20.dp, 10.dp, 20.dp),
                                color = AppColors.messageText,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    // The feedback field is controlled by a Boolean flag rather than by a text
                    // check like the rows around it.
                    if (content.feedback) {
                        Row(
                            modifier = Modifier.fillMaxWidth().background(AppColors.contentBackground),
                            horizontalArrangement = Arrangement.c,
                            verticalAlignment = Alignment.w,
                        ) {
                            // The placeholder reuses content.message, so with feedback on and a
                            // message set, the same text shows both above the field and inside it
                            // while the field is empty.
                            OutlinedTextField(
                                value = feedbackText.value,
                                onValueChange = { viewModel.onFeedbackChange(it) },
                                modifier = Modifier.padding(10.dp, 10.dp, 10.dp, 10.dp).fillMaxWidth(),
                                placeholder = { Text(content.message) },
                                shape = RoundedCornerShape(5.dp),
                                colors = OutlinedTextFieldDefaults.c(
                                    AppColors.accent, AppColors.accent, AppColors.accent,
                                    Color.i, Color.i, Color.i,
                                ),
                            )
                        }
                    }
                    // enterNumber must be non-null in this branch, because the !! throws
                    // NullPointerException otherwise; any positive value shows the number field,
                    // while zero or a negative value hides it.
                    if (content.enterNumber!! > 0) {
                        Row(
                            modifier = Modifier.fillMaxWidth().background(AppColors.contentBackground),
                            horizontalArrangement = Arrangement.c,
                            verticalAlignment = Alignment.w,
                        ) {
                            OutlinedTextField(
                                value = numberText.value,
                                onValueChange = { viewModel.onNumberChange(it) },
                                modifier = Modifier.padding(10.dp, 10.dp, 10.dp, 10.dp).fillMaxWidth(),
                                keyboardOptions = N.a0.a(),
                                shape = RoundedCornerShape(5.dp),
                                colors = OutlinedTextFieldDefaults.c(
                                    AppColors.accent, AppColors.accent, AppColors.accent,
                                    Color.i, Color.i, Color.i,
                                ),
                            )
                        }
                    }
                    // The caller's own composable is placed after the input fields and before the
                    // buttons, whichever of those are present.
                    content.content()
                    // Each button appears only when its title is non-empty and shares the same
                    // full-width, 47.dp, square-shaped style; the order is positive, neutral, then
                    // negative.
                    if (content.positiveButtonTitle != "") {
                        Button(
                            onClick = content.positiveButtonClick,
                            modifier = Modifier.fillMaxWidth().height(47.dp),
                            shape = RoundedCornerShape(0),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.b, contentColor = Color.f),
                        ) {
                            Text(content.positiveButtonTitle)
                        }
                    }
                    if (content.neutralButtonTitle != "") {
                        Button(
                            onClick = content.neutralButtonClick,
                            modifier = Modifier.fillMaxWidth().height(47.dp),
                            shape = RoundedCornerShape(0),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.b, contentColor = Color.f),
                        ) {
                            Text(content.neutralButtonTitle)
                        }
                    }
                    // Only this button clips its bottom corners by 5.dp, so the dialog's lower
                    // rounding appears only when a negative button is shown.
                    if (content.negativeButtonTitle != "") {
                        Button(
                            onClick = content.negativeButtonClick,
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(0.dp, 0.dp, 5.dp, 5.dp))
                                .height(47.dp),
                            shape = RoundedCornerShape(0),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.b, contentColor = Color.f),
                        ) {
                            Text(content.negativeButtonTitle)
                        }
                    }
                }
            }
        }
    }
}
