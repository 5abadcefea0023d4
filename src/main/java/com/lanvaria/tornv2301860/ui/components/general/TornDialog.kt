/*
 * Shows a modal dialog whose sections are all driven by a DialogContent: an optional title and
 * message, optional feedback and number text fields, a caller-supplied composable slot, and up to
 * three full-width buttons, stacked top to bottom in that fixed order. The two text fields do not
 * keep their own text. They read it from state flows in AppViewModel and send every edit back
 * through its change callbacks, so what they show is always what the view model holds. Dismissing
 * the dialog only calls hideTornDialog; the dialog takes no other action itself.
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.lanvaria.tornv2301860.data.DialogContent
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.ui.theme.TornColors

@Composable
fun TornDialog(
	tornDialog: DialogContent,
	appViewModel: AppViewModel,
) {
	// Collecting both flows here, outside the Dialog, makes any view model update to the feedback
	// or number text recompose the fields below.
	val feedback = appViewModel.tornDialogFeedback.collectAsState()
	val tornDialogNumber = appViewModel.tornDialogNumber.collectAsState()

	// A tap outside or the back key routes through hideTornDialog, so the view model decides when
	// this dialog stops being shown.
	Dialog(
		onDismissRequest = {
			appViewModel.hideTornDialog()
		}
	) {
		val content = tornDialog
		Column(
			modifier = Modifier
				.fillMaxSize()
				.width(500.dp),
			verticalArrangement = Arrangement.Center,
			horizontalAlignment = Alignment.CenterHorizontally,
		) {
			// Sections are skipped only for the empty string; a null title passes this check and
			// still renders a header row.
			if ("" != content.title) {
				// Only the top corners are rounded, and the negative button rounds only the bottom
				// ones, so the card outline looks closed only when both the title and the negative
				// button are present.
				Row(
					modifier = Modifier
						.fillMaxWidth()
						.clip(
							shape = RoundedCornerShape(
								topStart = 5.dp,
								topEnd = 5.dp,
								bottomEnd = 0.dp,
								bottomStart = 0.dp)
						)
						.background(TornColors.Grey_light_2),
					horizontalArrangement = Arrangement.Center,
					verticalAlignment = Alignment.Top,
				) {
					Text(
						content.title,
						Modifier.padding(horizontal = 10.dp, vertical = 20.dp),
						color = Color.Black,
						fontSize = 20.sp,
						fontWeight = FontWeight.Bold,
						textAlign = TextAlign.Center,
					)
				}
			}
			// The message sits on the dark background directly below the title, with no rounding
			// of its own.
			if ("" != content.message) {
				Row(
					modifier = Modifier
						.fillMaxWidth()
						.background(TornColors.Grey_dark),
					horizontalArrangement = Arrangement.Center,
					verticalAlignment = Alignment.Top,
				) {
					Text(
						content.message,
						Modifier.padding(start = 10.dp, top= 20.dp, end = 10.dp, bottom = 20.dp),
						color = TornColors.Grey_dark_9,
						fontSize = 14.sp,
						textAlign = TextAlign.Center,
					)
				}
			}

			// The feedback field appears only when the flag is true; its text lives in
			// tornDialogFeedback, not in the DialogContent.
			if (content.feedback) {
				Row(
					modifier = Modifier
						.fillMaxWidth()
						.background(TornColors.Grey_dark),
					horizontalArrangement = Arrangement.Center,
					verticalAlignment = Alignment.Top,
				) {
					// Each keystroke goes to onTornDialogFeedbackChanged, and the field shows
					// whatever value the flow emits next, so the view model can change or reject
					// edits.
					TextField(
						value = feedback.value,
						onValueChange = { tornDialogFeedback -> appViewModel.onTornDialogFeedbackChanged(tornDialogFeedback) },
						modifier = Modifier
							.padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 10.dp)
							.fillMaxWidth(),
						shape = RoundedCornerShape(5.dp),
						colors = TextFieldDefaults.colors(
							focusedContainerColor = TornColors.Grey_light_2,
							unfocusedContainerColor = TornColors.Grey_light_2,
							disabledContainerColor = TornColors.Grey_light_2,
							focusedIndicatorColor = Color.Transparent,
							unfocusedIndicatorColor = Color.Transparent,
							disabledIndicatorColor = Color.Transparent
						),
						placeholder = {
							content.iconResourceID?.let {
								// The icon and the fixed "Search" hint appear only when
								// iconResourceID is non-null; otherwise the empty field has no
								// placeholder.
								Row(
									verticalAlignment = Alignment.CenterVertically,
									horizontalArrangement = Arrangement.Center,
								) {
									Icon(
										painterResource(
											id = it
										),
										contentDescription = null,
										modifier = Modifier
											.padding(10.dp)
											.height(18.dp),
										tint = TornColors.Grey_dark
									)
									Text(
										text = "Search",
										color = TornColors.Grey_dark,
										fontSize = 18.sp,
										textAlign = TextAlign.Center
									)
								}
							}
						}
					)
				}
			}

			// enterNumber must be non-null here or the !! throws; any value above zero shows the
			// number field, while zero or a negative value hides it.
			if (content.enterNumber!! > 0) {
				Row(
					modifier = Modifier
						.fillMaxWidth()
						.background(TornColors.Grey_dark),
					horizontalArrangement = Arrangement.Center,
					verticalAlignment = Alignment.Top
				) {
					// The number keyboard only changes which keyboard is offered; the text still
					// round-trips as a string through onTornDialogNumberChanged and
					// tornDialogNumber.
					TextField(
						value = tornDialogNumber.value,
						onValueChange = { number -> appViewModel.onTornDialogNumberChanged(number) },
						modifier = Modifier
							.padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 10.dp)
							.fillMaxWidth(),
						shape = RoundedCornerShape(5.dp),
						colors = TextFieldDefaults.colors(
							focusedContainerColor = TornColors.Grey_light_2,
							unfocusedContainerColor = TornColors.Grey_light_2,
							disabledContainerColor = TornColors.Grey_light_2,
							focusedIndicatorColor = Color.Transparent,
							unfocusedIndicatorColor = Color.Transparent,
							disabledIndicatorColor = Color.Transparent
						),
						keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number)
					)
				}
			}

			// The caller's own composable goes between the input fields and the buttons, inside
			// the same centred column.
			content.content()

			// As with the title, a null button title still shows the button, for example an
			// icon-only button when just positiveButtonIcon is set.
			if ("" != content.positiveButtonTitle) {
				Button(
					onClick = content.positiveButtonClick,
					modifier = Modifier
						.fillMaxWidth()
						.height(47.dp),
					shape = RoundedCornerShape(0),
					colors = ButtonDefaults.buttonColors(
						containerColor = Color.Black,
						contentColor = Color.White,
					)
				) {
					// The text is drawn only when the title is non-null and non-empty, which
					// covers the null case let through by the check above.
					content.positiveButtonTitle?.let { title ->
						if (title.isNotEmpty()) {
							Text(
								text = title,
								color = Color(0xFF29CC29),
								fontWeight = FontWeight.W700,
								fontSize = 16.sp
							)
						}
					}

					// The optional icon follows the title text with a 4dp gap and uses the same
					// fixed tint as the text.
					content.positiveButtonIcon?.let {
						Icon(
							painter = painterResource(
								id = it
							),
							contentDescription = null,
							modifier = Modifier.padding(start = 4.dp).height(13.dp),
							tint = Color(0xFF29CC29)
						)
					}
				}
			}

			// The neutral button follows the same title and icon rules as the positive one, with
			// only its tint differing.
			if ("" != content.neutralButtonTitle) {
				Button(
					onClick = content.neutralButtonClick,
					modifier = Modifier
						.fillMaxWidth()
						.height(47.dp),
					shape = RoundedCornerShape(0),
					colors = ButtonDefaults.buttonColors(
						containerColor = Color.Black,
						contentColor = Color.White,
					)
				) {
					content.neutralButtonTitle?.let { title ->
						if (title.isNotEmpty()) {
							Text(
								text = title,
								color = Color(0xFF6265ed),
								fontWeight = FontWeight.W700,
								fontSize = 16.sp
							)
						}
					}

					content.neutralButtonIcon?.let {
						Icon(
							painter = painterResource(
								id = it
							),
							contentDescription = null,
							modifier = Modifier.padding(start = 4.dp).height(13.dp),
							tint = Color(0xFF6265ed)
						)
					}
				}
			}

			// Being last in the column, this button rounds its bottom corners to close the card;
			// the clip comes before height, so the rounded shape applies to the 47dp button.
			if ("" != content.negativeButtonTitle) {
				Button(
					onClick = content.negativeButtonClick,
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
					shape = RoundedCornerShape(0),
					colors = ButtonDefaults.buttonColors(
						containerColor = Color.Black,
						contentColor = Color.White,
					)
				) {
					content.negativeButtonTitle?.let { title ->
						if (title.isNotEmpty()) {
							Text(
								text = title,
								color = Color.Red,
								fontWeight = FontWeight.W700,
								fontSize = 16.sp
							)
						}
					}

					content.negativeButtonIcon?.let {
						Icon(
							painter = painterResource(
								id = it
							),
							contentDescription = null,
							modifier = Modifier.padding(start = 4.dp).height(13.dp),
							tint = Color.Red
						)
					}
				}
			}
		}
	}
}
