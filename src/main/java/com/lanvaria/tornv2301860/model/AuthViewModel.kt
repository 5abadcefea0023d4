/*
 * Holds the auth screen's form state in StateFlows and runs its login, Google sign-in and
 * registration requests. API answers arrive through AuthCallback objects (modes 0 to 3) and
 * AuthResultHandler, and reach the companion's static handle functions. Most of these post onto
 * the main-thread handler before touching flows or navigation. Every successful login ends in
 * onLoginResponse, whether by e-mail, Google or registration. Google sign-in tries the Credential
 * Manager first. If that fails while Play services are available, it falls back to the older
 * client, whose access is revoked and then signed out before the account picker opens. A delayed
 * AuthRunnable then checks whether the picker answered.
 */
package com.lanvaria.tornv2301860.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import androidx.compose.ui.graphics.Color
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import app.core.TornUrls
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.tasks.Task
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.consts.Login
import com.lanvaria.tornv2301860.data.RedirectObject
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.enums.Gender
import com.lanvaria.tornv2301860.services.APIService
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.services.UserService
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.ui.Routes
import com.lanvaria.tornv2301860.ui.TemporaryBrowserActivity
import com.lanvaria.tornv2301860.ui.theme.TornColors
import com.lanvaria.tornv2301860.utils.Utils
import io.sentry.Sentry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * State and actions of the auth screen: the online count of the welcome message, the e-mail login
 * (with the captcha the server may ask for), Google sign-in, the in-app registration and the web
 * pages for password reset and privacy policy. A successful login or registration stores the
 * user through UserService and opens the app route.
 */
class AuthViewModel(
    private val context: Context,
    private var navController: NavHostController,
    private val redirectObject: StateFlow<RedirectObject>,
) : ViewModel() {

    companion object {
        /**
         * Debounce for the username check: the check runs 500 ms after the last keystroke.
         */
        private const val USERNAME_CHECK_DELAY = 500L
        /**
         * Time the account picker gets before the fallback check runs.
         */
        private const val GOOGLE_RESULT_TIMEOUT = 5000L
        /**
         * Request code of the picker's startActivityForResult; the result carrying it is the one
         * onGoogleSignInResult reads.
         */
        const val GOOGLE_SIGN_IN_REQUEST = 9001

        /** Answer of the Google login (mode 0 of AuthCallback). */
        @JvmStatic
        fun handleLoginResponse(viewModel: AuthViewModel, response: JSONObject?, code: Int) {
            // The request code is unused. The work is posted to the main looper because it changes
            // flows and calls NavController.navigate, which must run on the main thread.
            viewModel.handler.post { viewModel.onLoginResponse(response, null) }
        }

        /** Answer of the e-mail login (mode 1 of AuthCallback). */
        @JvmStatic
        fun handleLoginRequestResponse(viewModel: AuthViewModel, response: JSONObject?, code: Int) {
            // Passes the e-mail kept by makeLoginRequest so it is added to the stored user; the
            // Google path passes null and adds none.
            viewModel.handler.post { viewModel.onLoginResponse(response, viewModel.loginEmail) }
        }

        @JvmStatic
        fun handleUsernameCheckResponse(viewModel: AuthViewModel, response: JSONObject?, code: Int) {
            viewModel.handler.post {
                // A null answer leaves the "checking" tooltip as it is.
                if (response == null) return@post
                // A missing success field reads as false, so the name is shown as invalid.
                val valid = response.optBoolean(Login.SUCCESS)
                viewModel._isUsernameValid.value = valid
                viewModel._tooltipColor.value = if (valid) TornColors.colorAccent else TornColors.red
                viewModel._tooltipMessage.value = response.optString(Login.RESULT)
            }
        }

        /**
         * The count replaces "over 30,000" in the welcome text; an answer without a count keeps
         * the text as it is.
         */
        @JvmStatic
        fun handleGlobalUsersCountResponse(viewModel: AuthViewModel, response: JSONObject?, code: Int) {
            // A null answer (through !!) or a missing result throws and is only reported, leaving
            // the default welcome text. This handler changes the flow without posting to the main
            // handler.
            try {
                val dailyUserCount = response!!.getString(Login.RESULT)
                // A result of one character or less is ignored. replace only acts when the
                // resource text contains the exact phrase "over 30,000"; otherwise the text stays
                // unchanged.
                if (dailyUserCount.length > 1) {
                    viewModel._globalUsersCount.value = viewModel.context.getString(R.string.login_join_info)
                        .replace("over 30,000", dailyUserCount)
                }
            } catch (exception: Exception) {
                Sentry.captureException(exception)
            }
        }

        @JvmStatic
        fun handleRegistrationResponse(viewModel: AuthViewModel, username: String, response: JSONObject?, code: Int) {
            viewModel.handler.post {
                // A successful registration is handled like a login, without adding an e-mail.
                if (response != null && response.optBoolean(Login.SUCCESS)) {
                    viewModel.onLoginResponse(response, null)
                } else {
                    // On failure the loading state ends and the username is marked invalid in red,
                    // using the server's message or the generic failure text when that message is
                    // empty. The username and code are reported to Sentry.
                    viewModel._loading.value = false
                    viewModel._isUsernameValid.value = false
                    viewModel._tooltipColor.value = TornColors.red
                    viewModel._tooltipMessage.value = response?.optString(Login.RESULT).orEmpty()
                        .ifEmpty { viewModel.context.getString(R.string.login_registration_failed) }
                    Sentry.captureMessage("registration failed for $username ($code)")
                }
            }
        }

        /** After the old session is signed out, the account picker of Google sign-in opens. */
        @JvmStatic
        fun launchGoogleSignInIntent(client: GoogleSignInClient, activity: Activity, task: Task<*>) {
            (activity as? GeneralActivity)?.generalViewModel?.markPendingGoogleResult()
            // The pending mark is set before the picker opens, so the delayed check 5 s later can
            // tell whether a result came back. A non-GeneralActivity skips the mark.
            activity.startActivityForResult(client.signInIntent, GOOGLE_SIGN_IN_REQUEST)
            Handler(Looper.getMainLooper()).postDelayed(AuthRunnable(activity, 0), GOOGLE_RESULT_TIMEOUT)
        }

        @JvmStatic
        fun onRevokeAccessComplete(client: GoogleSignInClient, activity: Activity, task: Task<*>) {
            // Signs out after access was revoked; the sign-out's completion goes to
            // AuthResultHandler mode 0.
            client.signOut().addOnCompleteListener { AuthResultHandler(0, client, activity).onComplete(it) }
        }

        /** When the account picker has given no answer in time, the activity offers its fallback. */
        @JvmStatic
        fun showFallbackIfNoGoogleResult(activity: Activity) {
            // Does nothing for a non-GeneralActivity, or when the picker's result was already
            // received.
            val generalViewModel = (activity as? GeneralActivity)?.generalViewModel ?: return
            if (!generalViewModel.didReceiveGoogleResult()) {
                generalViewModel.showFallbackDialog()
            }
        }

        @JvmStatic
        fun requestUsernameCheck(viewModel: AuthViewModel) {
            // Reads username.value when it runs, not when it was scheduled, so the debounced check
            // uses the latest text.
            viewModel.apiService.checkUsername(viewModel.username.value, AuthCallback(viewModel, 2)::onResult)
        }
    }

    private val apiService = APIService(context)
    /**
     * Main-looper handler shared by the answer posts and the username debounce.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One runnable instance, so removeCallbacks in onUsernameChanged can cancel the pending check.
     */
    private val usernameCheck = AuthRunnable(this, 1)
    /**
     * Set from failed login answers and read by the next signInStandard.
     */
    private var captchaRequired = false
    /**
     * Written before the e-mail request is sent, so the answer handler can add it to the stored
     * user.
     */
    private var loginEmail = ""

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()
    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    /**
     * Default welcome text until handleGlobalUsersCountResponse replaces it.
     */
    private val _globalUsersCount = MutableStateFlow(context.getString(R.string.login_join_info))
    val globalUsersCount: StateFlow<String> = _globalUsersCount.asStateFlow()

    private val _username = MutableStateFlow("")
    val username: StateFlow<String> = _username.asStateFlow()
    private val _isUsernameValid = MutableStateFlow(true)
    val isUsernameValid: StateFlow<Boolean> = _isUsernameValid.asStateFlow()
    /**
     * Neutral grey while no check result is shown; a result turns it accent or red.
     */
    private val _tooltipColor = MutableStateFlow(TornColors.grey_dark_2)
    val tooltipColor: StateFlow<Color> = _tooltipColor.asStateFlow()
    private val _tooltipMessage = MutableStateFlow("")
    val tooltipMessage: StateFlow<String> = _tooltipMessage.asStateFlow()
    private val _selectedGender = MutableStateFlow(Gender.MALE)
    val selectedGender: StateFlow<Gender> = _selectedGender.asStateFlow()
    private val _checkedPolicy = MutableStateFlow(false)
    val checkedPolicy: StateFlow<Boolean> = _checkedPolicy.asStateFlow()

    init {
        // Runs once per ViewModel; the answer goes through AuthCallback mode 3.
        apiService.fetchOnlineUsersCount(AuthCallback(this, 3)::onResult)
    }

    fun updateNavController(navController: NavHostController) {
        this.navController = navController
    }

    fun onEmailChanged(value: String) {
        _email.value = value
    }

    fun onPasswordChanged(value: String) {
        _password.value = value
    }

    fun isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches()

    /**
     * Any non-empty password passes; length and content are not checked.
     */
    fun isPasswordValid(): Boolean = password.value.isNotEmpty()

    fun signInStandard() {
        // E-mail is checked before password, so only one toast shows per attempt.
        if (!isValidEmail()) {
            Utils.showToast(context, context.getString(R.string.login_invalid_email))
            return
        }
        if (!isPasswordValid()) {
            Utils.showToast(context, context.getString(R.string.login_invalid_password))
            return
        }
        val email = email.value.trim()
        val passwordHash = Utils.convertTobase64(password.value)
        // Loading is set before any captcha, and every failure path below resets it.
        _loading.value = true

        // The captcha runs only after a failed answer set captchaRequired. Its token goes with the
        // request, and a failed captcha sends no request.
        if (captchaRequired) {
            SafetyNet.getClient(context).verifyWithRecaptcha(context.getString(R.string.recaptcha_site_key))
                .addOnSuccessListener { makeLoginRequest(email, passwordHash, it.tokenResult) }
                .addOnFailureListener {
                    _loading.value = false
                    Utils.showToast(context, context.getString(R.string.login_incorrect_captcha))
                }
        } else {
            makeLoginRequest(email, passwordHash, null)
        }
    }

    private fun makeLoginRequest(email: String, passwordHash: String, captchaToken: String?) {
        loginEmail = email
        apiService.userLogin(email, passwordHash, captchaToken, AuthCallback(this, 1)::onResult)
    }

    /**
     * Google sign-in through the Credential Manager; where it gives no Google account the older
     * Google sign-in of Play services is tried, and without Play services the sign-in fails.
     */
    fun signInWithGoogle(activity: Activity) {
        _loading.value = true
        viewModelScope.launch {
            // The try yields null when the login was started or the user cancelled, or a
            // SignInResult for the fallback or the failure; the when below acts on it.
            val result = try {
                val option = GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(context.getString(R.string.default_web_client_id))
                    .build()
                val response = CredentialManager.create(activity)
                    .getCredential(activity, GetCredentialRequest(listOf(option)))
                // If the credential is not a Google ID token, createFrom throws and the generic
                // catch below takes the fallback path.
                loginWithGoogleCredentials(GoogleIdTokenCredential.createFrom(response.credential.data).idToken)
                null
            } catch (e: GetCredentialCancellationException) {
                // A user cancel only ends loading: no toast and no fallback.
                _loading.value = false
                null
            } catch (e: Exception) {
                Sentry.captureException(e)
                // The older sign-in is tried only when Play services report SUCCESS; otherwise the
                // failure toast shows.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                    SignInResult.LegacySignIn()
                } else {
                    SignInResult.Failure(e)
                }
            }
            when (result) {
                is SignInResult.LegacySignIn -> {
                    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(context.getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build()
                    val client = GoogleSignIn.getClient(activity, options)
                    // The fallback starts by revoking access; its completion goes to
                    // AuthResultHandler mode 1.
                    client.revokeAccess().addOnCompleteListener { AuthResultHandler(1, client, activity).onComplete(it) }
                }
                is SignInResult.Failure -> {
                    _loading.value = false
                    Utils.showToast(context, context.getString(R.string.login_google_failed))
                }
                else -> {}
            }
        }
    }

    /** Result of the older Google sign-in's account picker, handed over by the activity. */
    fun onGoogleSignInResult(data: Intent?) {
        (context as? GeneralActivity)?.generalViewModel?.markGoogleResultReceived()
        // getResult throws the ApiException carried by a failed task, which becomes a Failure
        // here.
        val result = try {
            SignInResult.Success(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java))
        } catch (e: ApiException) {
            SignInResult.Failure(e)
        }
        // A Success whose account has no ID token sends an empty token to the backend.
        when (result) {
            is SignInResult.Success -> loginWithGoogleCredentials(result.account.idToken.orEmpty())
            else -> {
                _loading.value = false
                Utils.showToast(context, context.getString(R.string.login_google_failed))
            }
        }
    }

    private fun loginWithGoogleCredentials(idToken: String) {
        apiService.userLoginWithGoogle(idToken, AuthCallback(this, 0)::onResult)
    }

    /**
     * A successful answer stores the user, tokens, settings and stats and opens the app route; a
     * failed one remembers whether the server wants a captcha next time and says the credentials
     * were wrong.
     */
    private fun onLoginResponse(response: JSONObject?, email: String?) {
        // Loading ends for both outcomes.
        _loading.value = false
        if (response != null && response.optBoolean(Login.SUCCESS)) {
            if (email != null) {
                // The e-mail is put into the answer JSON before loginUser stores it.
                response.put("email", email)
            }
            UserService(context).loginUser(response)
            // popUpTo with inclusive drops the auth route, so Back does not return to the login
            // screen.
            navController.navigate(Routes.App.route) {
                popUpTo(Routes.Auth.route) { inclusive = true }
            }
        } else {
            // optBoolean gives false for a missing flag, so any non-null failure answer without it
            // turns the captcha off. Only a null answer keeps the previous value.
            captchaRequired = response?.optBoolean(Login.CAPTCHA_REQUIRED) ?: captchaRequired
            Utils.showToast(context, context.getString(R.string.login_incorrect_credentials))
        }
    }

    fun forgotPassword() {
        openTemporaryBrowser("${TornUrls(context).baseUrl}page.php?sid=passwordReset", null)
    }

    fun onUsernameChanged(value: String) {
        _username.value = value
        // Each keystroke cancels the pending check. Typing "abc" quickly runs one check, 500 ms
        // after the "c".
        handler.removeCallbacks(usernameCheck)
        // Empty text clears the tooltip and runs no check; isUsernameValid keeps its last value.
        if (value.isEmpty()) {
            _tooltipMessage.value = ""
            return
        }
        _tooltipColor.value = TornColors.grey_dark_2
        _tooltipMessage.value = context.getString(R.string.login_username_checking)
        handler.postDelayed(usernameCheck, USERNAME_CHECK_DELAY)
    }

    fun onGenderSelected(gender: Gender) {
        _selectedGender.value = gender
    }

    fun onTermsChecked(checked: Boolean) {
        _checkedPolicy.value = checked
    }

    fun openPrivacyPolicy() {
        openTemporaryBrowser(ServerService(context).privacyPolicyUrl, context.getString(R.string.close))
    }

    fun createNewCharacter() {
        // Registration is not sent until the terms are accepted.
        if (!checkedPolicy.value) {
            Utils.showToast(context, context.getString(R.string.login_terms_required))
            return
        }
        val name = username.value
        _loading.value = true
        // The gender enum name is lowercased (MALE becomes "male"), and firstLoginToken from
        // UserRepository goes with the request.
        val data = hashMapOf<String, CharSequence>(
            "step" to "registerUser",
            "userName" to name,
            "gender" to selectedGender.value.name.lowercase(),
            "authToken" to UserRepository(context).firstLoginToken,
        )
        // The answer goes to an AuthResultHandler that also carries the username.
        apiService.registerUser(data, AuthResultHandler(0, this, name)::onResult)
    }

    private fun openTemporaryBrowser(url: String, buttonName: String?) {
        val intent = Intent(context, TemporaryBrowserActivity::class.java)
            .putExtra(TemporaryBrowserActivity.URL_KEY, url)
        if (buttonName != null) {
            intent.putExtra(TemporaryBrowserActivity.BTN_NAME, buttonName)
        }
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
