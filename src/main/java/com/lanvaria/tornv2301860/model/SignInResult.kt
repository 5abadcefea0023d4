/*
 * Models each sign-in outcome as a sealed subtype, so a when over a SignInResult can cover every
 * case without an else branch.
 */
package com.lanvaria.tornv2301860.model

import androidx.activity.result.IntentSenderRequest

import com.google.android.gms.auth.api.signin.GoogleSignInAccount

// Handles all sign in results
sealed class SignInResult {
    data class OneTapUi(val intentSenderRequest: IntentSenderRequest) : SignInResult()
    data class Success(val account: GoogleSignInAccount) : SignInResult()
    data class Failure(val exception: Exception) : SignInResult()
    /**
     * Data defaults to an empty string, so this case can be built without an argument.
     */
    data class LegacySignIn(val data: String = "") : SignInResult()
}
