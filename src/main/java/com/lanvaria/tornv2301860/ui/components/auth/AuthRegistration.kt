/*
 * Renders the character-creation form of the auth screen by reading every piece of form state from
 * flows on the shared AuthViewModel and sending every user action back to one of its handler
 * methods. Username, gender, policy checkbox, name validity and tooltip text and colour are all
 * collected as Compose state, so the form redraws whenever the view model emits. Text edits,
 * gender taps, checkbox toggles, policy-link taps and the submit button each call a matching
 * view-model method. Apart from the focus manager, the composable keeps no state of its own.
 */
package com.lanvaria.tornv2301860.ui.components.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController

import com.lanvaria.tornv2301860.enums.Gender
import com.lanvaria.tornv2301860.model.AuthViewModel
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.ui.components.general.HorizontalDoubleColorDivider
import com.lanvaria.tornv2301860.ui.components.general.Tooltip
import com.lanvaria.tornv2301860.ui.components.general.TornOutlinedTextField
import com.lanvaria.tornv2301860.ui.components.general.buttons.TornFilledButton
import com.lanvaria.tornv2301860.ui.theme.TornColors

@Composable
fun AuthRegistration(navController: NavHostController, viewModel: AuthViewModel) {

    val username by viewModel.username.collectAsState()
    // The initial value given here is what the radio group shows until the flow emits for the
    // first time.
    val selectedGender by viewModel.selectedGender.collectAsState(Gender.MALE)
    // The enum's declaration order fixes the left-to-right order of the radio options.
    val genderList = Gender.values().toList()
    val checkedTerms by viewModel.checkedPolicy.collectAsState()
    // Starting at true keeps the name field from showing as invalid before the view model has
    // judged any input.
    val isUsernameValid by viewModel.isUsernameValid.collectAsState(true)
    val tooltipColor by viewModel.tooltipColor.collectAsState(TornColors.grey_dark_2)
    val tooltipMessage by viewModel.tooltipMessage.collectAsState()

    // The Done key action uses this to clear focus, which takes the cursor out of the name field.
    val focusManager = LocalFocusManager.current

    Column(
        Modifier
            .padding(start = 20.dp, end = 20.dp)
            .fillMaxWidth()
    ) {

        HorizontalDoubleColorDivider(text = "create new character")

        // Spacer
        Spacer(modifier = Modifier.height(5.dp))

        // Both the message and its colour come from the view model, so validation feedback is
        // decided there and only displayed here.
        Tooltip(text = tooltipMessage, textColor = tooltipColor)

        // The field only shows the collected username, so typed text appears on screen only after
        // onUsernameChanged updates that flow.
        TornOutlinedTextField(value = username, label = "Choose a name", onValueChange = {
            viewModel.onUsernameChanged(it)
        }, isValid = isUsernameValid, keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Text, imeAction = ImeAction.Done
        ), keyboardActions = KeyboardActions(onDone = {
            focusManager.clearFocus()
        })
        )

        // Spacer
        Spacer(modifier = Modifier.height(15.dp))

        // selectableGroup marks the row as a single radio group for accessibility, and weight(1f)
        // on each child column splits the width evenly among the genders.
        Row(modifier = Modifier
            .selectableGroup()
            .fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            for (gender: Gender in genderList) {
                // The whole column is the click target through selectable, so tapping the label
                // also selects that gender.
                Column(modifier = Modifier
                    .weight(1f)
                    .selectable(
                        selected = (gender == selectedGender), onClick = {
                            viewModel.onGenderSelected(gender)
                        }, role = Role.RadioButton
                    )) {
                    Row(
                        modifier = Modifier.align(Alignment.Start),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // onClick is null so the button only shows selection, and taps are not
                        // handled a second time on top of the column's selectable.
                        RadioButton(
                            selected = (gender == selectedGender),
                            onClick = null,
                            modifier = Modifier.padding(end = 5.dp),
                            colors = RadioButtonDefaults.colors(
                                selectedColor = TornColors.colorAccent,
                                unselectedColor = TornColors.grey_dark_0
                            )
                        )

                        // Turns the enum name into a label, for example MALE becomes "male" and
                        // then "Male".
                        Text(
                            text = gender.toString().lowercase()
                                .replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() },
                            color = Color.Black,
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }

        // Spacer
        Spacer(modifier = Modifier.height(20.dp))

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.then(Modifier)
        ) {
            // Remove padding around Checkbox:
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                // The checked state is read from checkedPolicy, and a toggle only reports the new
                // value through onTermsChecked.
                Checkbox(
                    modifier = Modifier.padding(end = 10.dp),
                    checked = checkedTerms,
                    onCheckedChange = { isChecked ->
                        viewModel.onTermsChecked(isChecked)
                    },
                    colors = CheckboxDefaults.colors(
                        checkedColor = TornColors.colorAccent, uncheckedColor = TornColors.grey_dark_0
                    )
                )

                val text = "I understand and agree to TORN`s privacy policy"
                val styledText = buildAnnotatedString {

                    append(text)

                    // The phrase must appear in text, or indexOf returns -1 and the span is wrong;
                    // here it starts at 34 and ends at 48, the end of the string.
                    val startIndex = text.indexOf("privacy policy")
                    val endIndex = startIndex + "privacy policy".length

                    addStyle(
                        style = SpanStyle(color = TornColors.blue_link), start = startIndex, end = endIndex
                    )
                    // A new ServerService is built from the current context on each recomposition
                    // to supply the URL, but the click handler only checks that the annotation is
                    // present.
                    addStringAnnotation(
                        tag = "privacy policy", annotation = ServerService(LocalContext.current).privacyPolicyUrl, start = startIndex, end = endIndex
                    )
                }

                // Spacer
                Spacer(modifier = Modifier.height(20.dp))

                // The offset is the index of the tapped character, so only taps on characters 34
                // to 47 match the annotation and call openPrivacyPolicy; taps on the rest of the
                // sentence do nothing.
                ClickableText(text = styledText, onClick = { offset ->

                    styledText.getStringAnnotations(tag = "privacy policy", start = offset, end = offset)
                        .firstOrNull()?.let {
                            viewModel.openPrivacyPolicy()
                        }
                })
            }
        }

        // The terms and the name are not checked here; the click goes straight to
        // createNewCharacter.
        TornFilledButton(text = "Create new character", onClick = {
            viewModel.createNewCharacter()
        })
    }
}

/**
 * The preview supplies a fresh nav controller and a view model obtained from the viewModel()
 * helper.
 */
@Preview
@Composable
fun AuthRegistrationPreview() {
    AuthRegistration(rememberNavController(), viewModel())
}
