/*
 * Runs the login screen. It checks the email and password fields, sends the credentials through
 * APIService, and hands the reply to onLoginResponse on the main thread. A failed reply can turn
 * on captchaRequired, and then the next attempt first gets a SafetyNet reCAPTCHA token and sends
 * it with the credentials. On success the reply is saved through UserService, this screen closes
 * and AppActivity starts. Deep links that arrive at creation or through onNewIntent open
 * registration, the temporary browser or a toast.
 */
package com.lanvaria.tornv2301860.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.safetynet.SafetyNet
import app.core.TornUrls
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.services.APIService
import com.lanvaria.tornv2301860.services.DialogService
import com.lanvaria.tornv2301860.services.UserService
import com.lanvaria.tornv2301860.utils.NetworkUtil
import com.lanvaria.tornv2301860.utils.RequestHandler
import com.lanvaria.tornv2301860.utils.Utils

import io.sentry.Sentry

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    private lateinit var apiService: APIService
    private var loginService: UserService? = null

    private var progressBar: ProgressBar? = null

    private var editTextEmail: EditText? = null
    private var editTextPassword: EditText? = null

    private var passwordHash: String? = null
    private var userEmail: String? = null

    /**
     * Copied from the isCaptchaRequired flag of the latest failed login reply. While it is true,
     * userLogin gets a reCAPTCHA token before it sends the request.
     */
    private var captchaRequired: Boolean = false

    /**
     * Connectivity is checked first, so a tap while offline shows the connection dialog and sends
     * no request.
     */
    private val login = View.OnClickListener {
        if (NetworkUtil.isConnected(applicationContext)) {
            userLogin()
        } else {
            DialogService().showConnectionAlert(this)
        }
    }

    private val createAccount = View.OnClickListener {
        openCreateAccountPage()
    }

    private val forgotPassword = View.OnClickListener {
        openForgotPasswordPage()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Publishes this activity through the companion instance field until onDestroy clears it.
        instance = this

        apiService = APIService(applicationContext)
        loginService = UserService(applicationContext)
        progressBar = findViewById(R.id.progressBar)

        editTextEmail = findViewById(R.id.email_edit_text)
        editTextPassword = findViewById(R.id.password_edit_text)

        findViewById<View>(R.id.button_login)!!.setOnClickListener(login)
        findViewById<View>(R.id.create_account)!!.setOnClickListener(createAccount)
        findViewById<View>(R.id.forgot_password)!!.setOnClickListener(forgotPassword)

        fetchOnlineUsersCount()
        checkDeepLink(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    private fun fetchOnlineUsersCount() {
        try {
            apiService.fetchOnlineUsersCount(object : RequestHandler.OnResponse {
                override fun onResponse(response: JSONObject?, code: Int) {
                    try {
                        // A null response or a missing "result" field throws here, and the
                        // exception is reported to Sentry.
                        val dailyUserCount = response!!.getString("result")

                        // An empty or one-character result keeps the default text.
                        if (dailyUserCount.length > 1) {
                            val loginJoinInfo = findViewById<TextView>(R.id.login_join_info)!!
                            var displayText = getString(R.string.login_join_info)

                            // The count replaces the literal phrase "over 30,000" in the string
                            // resource. With a result of "45,210" the text reads "45,210" where
                            // that phrase stood. If the resource lacks the phrase, the text is
                            // unchanged.
                            displayText = displayText.replace(
                                "over 30,000",
                                dailyUserCount
                            )
                            loginJoinInfo.text = displayText
                        }
                    } catch (exception: Exception) {
                        Sentry.captureException(exception)
                    }
                }

            })
        } catch (exception: Exception) {
            Sentry.captureException(exception)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        checkDeepLink(intent)
    }

    private fun checkDeepLink(intent: Intent?) {
        intent?.let {
            it.data?.let { uri ->
                val uriStr = uri.toString()

                // The branches are tested in order and the first substring match wins. A URI that
                // contains both "register" and "passwordReset" therefore opens registration.
                if (uriStr.contains("register")) {
                    // open registration page
                    openCreateAccountPage()
                } else if (uriStr.contains("passwordReset")) {
                    // Link can be opened in the temporary browser
                    openTempBrowser(uriStr)
                } else if (uriStr.contains("click-link")) {
                    // click-link deep links are not handled on the login screen
                } else if (uriStr.contains("unsubscribe")) {
                    // Link can be opened in the temporary browser
                    openTempBrowser(uriStr)
                } else {
                    // Any other URI only prompts the user to log in.
                    Utils.showToast(this, "Please login into your account")
                }
            }
        }
    }

    internal fun onLoginResponse(response: JSONObject?) {
        // The progress bar is hidden before any parsing, so it is also gone when a JSONException
        // is caught.
        progressBar!!.visibility = View.GONE

        try {
            // A null reply is treated the same as wrong credentials.
            if (response == null) {
                Utils.showToast(applicationContext, getString(R.string.login_incorrect_credentials), Toast.LENGTH_SHORT)
                setErrorStrokeForCredentialsInputs()
            } else if (response.getBoolean("success")) {
                // The typed email is written into the reply before it is passed to loginUser.
                response.put("email", userEmail)
                loginService?.loginUser(response)

                // Finishing before AppActivity starts keeps the login screen out of the back
                // stack.
                finish()

                startActivity(Intent(applicationContext, AppActivity::class.java))
            } else {
                // If this key is missing, getBoolean throws. The handler then reports the error
                // and shows no toast.
                captchaRequired = response.getBoolean("isCaptchaRequired")

                Utils.showToast(applicationContext, getString(R.string.login_incorrect_credentials), Toast.LENGTH_SHORT)
                setErrorStrokeForCredentialsInputs()
            }
        } catch (e: JSONException) {
            Sentry.captureException(e)
        }
    }

    private fun setErrorStrokeForCredentialsInputs() {
        editTextEmail!!.setBackgroundResource(R.drawable.shape_text_input_error)
        editTextPassword!!.setBackgroundResource(R.drawable.shape_text_input_error)
    }

    private fun userLogin() {
        userEmail = editTextEmail!!.text.toString()
        val password = editTextPassword!!.text.toString()

        // The email is checked before the password, so only one field error shows per attempt.
        if (userEmail!!.isEmpty()) {
            editTextEmail!!.error = "Please enter your email"
            editTextEmail!!.requestFocus()
            return
        }

        if (password.isEmpty()) {
            editTextPassword!!.error = "Please enter your password"
            editTextPassword!!.requestFocus()
            return
        }

        // passwordHash holds the result of Utils.convertTobase64 and is the value sent in place of
        // the raw password.
        passwordHash = Utils.convertTobase64(password)
        progressBar?.visibility = View.VISIBLE

        // On the captcha path, a failure hides the progress bar and shows the captcha toast. A
        // cancel only hides the bar, and no request is sent in either case.
        if (captchaRequired) {
            SafetyNet.getClient(this).verifyWithRecaptcha(getString(R.string.recaptcha_site_key))
                .addOnSuccessListener {
                    val recaptchaToken = it.tokenResult
                    makeLoginRequest(userEmail,passwordHash,recaptchaToken)
                }
                .addOnFailureListener {
                    progressBar?.visibility = View.GONE
                    Utils.showToast(applicationContext, getString(R.string.login_incorrect_captcha), Toast.LENGTH_SHORT)
                }
                .addOnCanceledListener {
                    progressBar?.visibility = View.GONE
                }
        } else {
            makeLoginRequest(userEmail,passwordHash)
        }
    }

    /**
     * captchaToken defaults to null, which is what the path without a captcha sends.
     */
    private fun makeLoginRequest(email: String?, passwordHash: String?, captchaToken: String? = null) {
        apiService.userLogin(email, passwordHash, captchaToken, object : RequestHandler.OnResponse {
            override fun onResponse(jsonObject: JSONObject?, code: Int) {
                // The reply is posted to the main looper so the view changes in onLoginResponse
                // run on the UI thread, whatever thread delivers the callback.
                Handler(Looper.getMainLooper()).post {
                    onLoginResponse(jsonObject)
                }
            }
        })
    }

    private fun openCreateAccountPage() {
        startActivity(Intent(this, CreateAccountActivity::class.java))
    }

    private fun openTempBrowser(url: String) {
        val intent = Intent(this, TemporaryBrowserActivity::class.java)
        intent.putExtra(TemporaryBrowserActivity.URL_KEY, url)
        startActivity(intent)
    }

    private fun openForgotPasswordPage() {
        // Builds the reset address from the TornUrls base URL, for example base +
        // "page.php?sid=passwordReset", and opens it in the temporary browser.
        openTempBrowser("${TornUrls(this).baseUrl}page.php?sid=passwordReset")
    }

    companion object {
        private const val TAG = "LoginActivity"

        /**
         * This static reference is set in onCreate and cleared in onDestroy, so it is non-null
         * only while a LoginActivity is alive.
         */
        @SuppressLint("StaticFieldLeak")
        var instance: LoginActivity? = null
    }
}
