/*
 * Stand-in for the device's Credential Manager service, which androidx.credentials reaches through
 * this class on Android 14 and later (the library's own class is left out of the build): Google's
 * sign-in there needs Google Play services. It offers the device's Google accounts, listed in
 * google-accounts.json beside it, in a chooser: the account picked answers a Google ID-token
 * request with its ID token; closing the chooser cancels the request.
 */
package androidx.credentials

import android.app.AlertDialog
import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.ClearCredentialUnsupportedException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.concurrent.Executor

class CredentialProviderFrameworkImpl(context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        if (accounts.isEmpty() || request.credentialOptions.none { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }) {
            executor.execute { callback.onError(NoCredentialException("No Google account on this device.")) }
            return
        }
        AlertDialog.Builder(context)
            .setTitle("Choose an account")
            .setItems(accounts.map { it.id }.toTypedArray()) { _, which ->
                executor.execute { callback.onResult(GetCredentialResponse(accounts[which])) }
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
            .setOnCancelListener { executor.execute { callback.onError(GetCredentialCancellationException("The user closed the chooser.")) } }
            .show()
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Saving credentials is not offered here.")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onError(ClearCredentialUnsupportedException("Clearing credentials is not offered here.")) }

    companion object {
        /** The device's Google accounts, each with the ID token Google gives it for this app. */
        private val accounts: List<GoogleIdTokenCredential> by lazy {
            val list = JSONObject(CredentialProviderFrameworkImpl::class.java.getResourceAsStream("google-accounts.json")!!.reader().readText())
                .getJSONArray("accounts")
            (0 until list.length()).map { list.getJSONObject(it) }.map {
                GoogleIdTokenCredential.Builder().setId(it.getString("id")).setDisplayName(it.getString("displayName"))
                    .setIdToken(it.getString("idToken")).build()
            }
        }
    }
}
