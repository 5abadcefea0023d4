/*
 * Builds the login screen as a Compose form whose email and password values live in AuthViewModel
 * rather than in local state. Each keystroke or autofill result is pushed into the model through
 * onEmailChanged or onPasswordChanged. The collected flows then recompose the fields with the
 * model's value. After a keystroke, only the screen-local validity flags are recomputed from the
 * model. The action buttons and the Google button all act on this same model instance, so whatever
 * sign-in path runs sees the credentials already stored there.
 */
package com.lanvaria.tornv2301860.ui.components.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.model.AuthViewModel
import com.lanvaria.tornv2301860.ui.components.general.HorizontalDoubleColorDivider
import com.lanvaria.tornv2301860.ui.components.general.TornOutlinedTextField
import com.lanvaria.tornv2301860.ui.theme.TornColors
import com.lanvaria.tornv2301860.utils.AutoFillElement
import com.lanvaria.tornv2301860.utils.AutoFillTypes

@Composable
fun AuthLogin(
    navController: NavHostController,
    model: AuthViewModel = viewModel()
) {
    // The fields display only what these flows emit, so typed text appears on screen only after
    // the model's onEmailChanged or onPasswordChanged updates the underlying state.
    val email by model.email.collectAsState()
    val password by model.password.collectAsState()
    // Both flags start true so neither field is marked invalid before any input. They survive
    // recomposition through remember and are recomputed inside onValueChange and the email
    // autofill onFill, so a value written by the password autofill onFill keeps whatever flag
    // the last keystroke produced.
    var isEmailValid by remember { mutableStateOf(true) }
    var isPasswordValid by remember { mutableStateOf(true) }
    // The password field's Done action uses this to clear focus, which dismisses the keyboard and
    // ends editing.
    val focusManager = LocalFocusManager.current

    val context = LocalContext.current

    // Instância de GetPasswordOption
    val passwordGetCredentialOption = GetPasswordOption()
    val request = GetCredentialRequest(listOf(passwordGetCredentialOption))

    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column (
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,

            ) {
            // LOGIN HEADER
            HorizontalDoubleColorDivider(
                text = "LOGIN",
            )

            // FORMULÁRIO DE AUTENTICAÇÃO
            Spacer(Modifier.height(5.dp))
            // The model is updated before isValidEmail runs. That method takes no argument, so it
            // can only judge what the model already holds, and running it first would validate the
            // previous text. With ImeAction.Next and no custom handler, the keyboard action moves
            // focus on to the next field.
            TornOutlinedTextField(
                value = email,
                onValueChange = {
                    model.onEmailChanged(it)
                    isEmailValid = model.isValidEmail()
                },
                label = stringResource(R.string.login_email),
                isValid = isEmailValid,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next
                ),
                autoFill = AutoFillElement(
                    autoFillTypes = AutoFillTypes(listOf(AutofillType.EmailAddress)),
                    onFill = { value ->
                        model.onEmailChanged(value)
                        isEmailValid = model.isValidEmail()
                    }
                )
            )

            Spacer(Modifier.height(7.dp))
            // PasswordVisualTransformation only masks what is drawn; the model still receives and
            // stores the plain characters. Validation follows the same order as the email field:
            // update the model first, then call isPasswordValid.
            TornOutlinedTextField(
                value = password,
                onValueChange = {
                    model.onPasswordChanged(it)
                    isPasswordValid = model.isPasswordValid()
                },
                label = stringResource(R.string.login_password),
                isValid = isPasswordValid,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = { focusManager.clearFocus() }
                ),
                visualTransformation = PasswordVisualTransformation(),
                autoFill = AutoFillElement(
                    autoFillTypes = AutoFillTypes(listOf(AutofillType.Password)),
                    onFill = { model.onPasswordChanged(it) }
                )
            )

            // BOTÕES DE AÇÃO DA AUTENTICAÇÃO
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // forgotPassword takes no arguments, so any input it relies on must already be in
                // the model, for example the email typed above.
                TextButton(
                    modifier = Modifier.padding(vertical = 15.dp),
                    onClick = { model.forgotPassword() },
                    content = AuthLoginButtonContents.forgotPasswordButtonContent
                )

                // Weight 1f makes this spacer take all leftover width in the row. That pushes the
                // sign-in button to the far end, away from the text button.
                Spacer(modifier = Modifier
                    .weight(1f)
                    .width(0.dp))

                // RoundedCornerShape(15) is a percentage of the shorter side, so at 47dp tall the
                // corners are about 7dp. With enabled set to false, the disabled colour pair
                // (grey_dark_2 background, grey_dark_6 content) is drawn while a field is invalid.
                Button(
                    modifier = Modifier
                        .padding(vertical = 15.dp)
                        .height(47.dp),
                    onClick = { model.signInStandard() },
                    enabled = isEmailValid && isPasswordValid,
                    shape = RoundedCornerShape(15),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = TornColors.grey_dark_0,
                        contentColor = Color.White,
                        disabledContainerColor = TornColors.grey_dark_2,
                        disabledContentColor = TornColors.grey_dark_6
                    ),
                    content = AuthLoginButtonContents.loginButtonContent
                )

            }

            // GOOGLE SIGN IN
            HorizontalDoubleColorDivider("OR")

            Spacer(Modifier.height(10.dp))
            // Passing the same model means a Google sign-in acts on the same state as the email
            // and password form.
            GoogleSignInButton(
                text = "Sign in with Google",
                viewModel = model
            )
        }
    }
}

@Preview
@Composable
fun AuthLoginPreview() {
    // The preview supplies a standalone nav controller and lets model fall back to viewModel().
    // Rendering it therefore depends on AuthViewModel being constructible by the default factory.
    AuthLogin(
        navController = rememberNavController()
    )
}
