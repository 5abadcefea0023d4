/*
 * Supplies one process-wide SharedPreferences whose keys and values are encrypted under a key held
 * in the Android keystore. getEncryptedPrefs is the entry point: it returns the cached instance
 * or, under a lock, builds one through createEncryptedPrefs. createEncryptedPrefs checks the
 * master key spec, generates the keystore key when its alias is absent, and opens the
 * "secure_prefs" file. If building throws, StorageUtils.resetSecurePrefs is called and creation is
 * tried once more.
 */
package app.browser3

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyProperties
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.ProviderException
import java.util.Arrays
import javax.crypto.KeyGenerator
import storage.StorageUtils

object EncryptedPrefsProvider {

    /**
     * Preference key names grouped as sensitive; nothing in this object reads the list.
     */
    val SENSITIVE_KEYS = listOf(
        "u_api", "u_hash", "u_token", "u_access_token",
        "u_refresh_token", "u_api_token", "u_first_login_token",
        "u_data_sendbird_session_token"
    )

    /**
     * Volatile so that the unlocked read in getEncryptedPrefs sees an instance fully published by
     * another thread.
     */
    @Volatile
    var prefsCache: SharedPreferences? = null

    fun createEncryptedPrefs(context: Context): SharedPreferences {
        // The alias comes from the spec itself, so the same spec always resolves to the same
        // keystore entry.
        val masterKeyAlias = MasterKeys.AES256_GCM_SPEC.getKeystoreAlias()

        // Create master key (AES-256)
        if (MasterKeys.AES256_GCM_SPEC.getKeySize() != 256) {
            throw IllegalArgumentException(
                "invalid key size, want 256 bits got " + MasterKeys.AES256_GCM_SPEC.getKeySize() + " bits"
            )
        }
        // Each check compares the spec with the one configuration accepted here: 256-bit AES, GCM
        // only, encrypt plus decrypt, and no padding. Any other spec throws before the keystore is
        // touched.
        if (!Arrays.equals(MasterKeys.AES256_GCM_SPEC.getBlockModes(), arrayOf<String>(KeyProperties.BLOCK_MODE_GCM))) {
            throw IllegalArgumentException("invalid block mode, want GCM got "
                    + java.util.Arrays.toString(MasterKeys.AES256_GCM_SPEC.getBlockModes()))
        }
        if (MasterKeys.AES256_GCM_SPEC.getPurposes() != KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT) {
            throw IllegalArgumentException("invalid purposes mode, want PURPOSE_ENCRYPT | PURPOSE_DECRYPT got "
                    + MasterKeys.AES256_GCM_SPEC.getPurposes())
        }
        if (!Arrays.equals(
                MasterKeys.AES256_GCM_SPEC.getEncryptionPaddings(),
                arrayOf<String>(KeyProperties.ENCRYPTION_PADDING_NONE)
            )
        ) {
            throw IllegalArgumentException(
                "invalid padding mode, want NoPadding got "
                        + java.util.Arrays.toString(MasterKeys.AES256_GCM_SPEC.getEncryptionPaddings())
            )
        }
        // A key that needs user authentication is accepted only with a validity window of at least
        // one second.
        if (MasterKeys.AES256_GCM_SPEC.isUserAuthenticationRequired()) {
            if (MasterKeys.AES256_GCM_SPEC.getUserAuthenticationValidityDurationSeconds() < 1) {
                throw IllegalArgumentException("per-operation authentication is not supported (UserAuthenticationValidityDurationSeconds must be >0)")
            }
        }
        // Locking on the MasterKeys class serializes key generation with any other code in the
        // process that locks the same class. Without it, two threads could both find the alias
        // missing and both generate a key.
        synchronized(MasterKeys::class.java) {
            val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
            // The AndroidKeyStore must be loaded, with a null parameter, before containsAlias can
            // be queried.
            keyStore.load(null)
            if (!keyStore.containsAlias(masterKeyAlias)) {
                try {
                    val keyGenerator = KeyGenerator.getInstance(
                        "AES",
                        "AndroidKeyStore"
                    )
                    keyGenerator.init(MasterKeys.AES256_GCM_SPEC)
                    keyGenerator.generateKey()
                } catch (exception: ProviderException) {
                    // Provider failures are rethrown as GeneralSecurityException, with the
                    // original kept as the cause.
                    throw GeneralSecurityException(exception.message, exception)
                }
            }
        }
        val prefFileName = "secure_prefs"

        // A context with no application context is rejected before any file is opened.
        val appContext = context.applicationContext
            ?: throw IllegalArgumentException("need an Android context")
        // Keys are encrypted with AES256_SIV and values with AES256_GCM, both keysets wrapped by
        // the master key above.
        return EncryptedSharedPreferences.create(
            prefFileName,
            masterKeyAlias,
            appContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun getEncryptedPrefs(context: Context): SharedPreferences {
        val cached = prefsCache
        if (cached != null) return cached

        // Double-checked locking: the second read under the lock stops two threads that both saw
        // null from building two instances.
        synchronized(this) {
            var prefs = prefsCache
            if (prefs == null) {
                val appCtx = context.applicationContext
                prefs = try {
                    createEncryptedPrefs(appCtx)
                } catch (e: Exception) {
                    // The first failure triggers a reset and one retry. If the retry also throws,
                    // the exception leaves this method and prefsCache stays null, so the next call
                    // starts over.
                    StorageUtils.resetSecurePrefs(appCtx)
                    createEncryptedPrefs(appCtx)
                }
                prefsCache = prefs
            }
            return prefs
        }
    }
}
