package app.browser3

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyProperties
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.ProviderException
import java.util.Arrays
import javax.crypto.KeyGenerator
import m6.F_2
import p.e1_2
import storage.StorageUtils

object EncryptedPrefsProvider {

    val SENSITIVE_KEYS = listOf(
        "u_api", "u_hash", "u_token", "u_access_token",
        "u_refresh_token", "u_api_token", "u_first_login_token",
        "u_data_sendbird_session_token"
    )

    /**
     * Volatile so the unlocked read in getEncryptedPrefs sees a fully built instance.
     */
    @Volatile
    var prefsCache: q3.b_2? = null

    fun createEncryptedPrefs(context: Context): q3.b_2 {
        val masterKeyAlias = q3.c_2.a.getKeystoreAlias()

        // Create master key (AES-256)
        if (q3.c_2.a.getKeySize() != 256) {
            // The key spec must be AES-256, GCM, encrypt plus decrypt, no padding; anything else
            // throws before the keystore is touched.
            throw IllegalArgumentException(
                "invalid key size, want 256 bits got " + q3.c_2.a.getKeySize() + " bits"
            )
        }
        if (!Arrays.equals(q3.c_2.a.getBlockModes(), arrayOf<String>(KeyProperties.BLOCK_MODE_GCM))) {
            throw IllegalArgumentException("invalid block mode, want GCM got "
                    + java.util.Arrays.toString(q3.c_2.a.getBlockModes()))
        }
        if (q3.c_2.a.getPurposes() != KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT) {
            throw IllegalArgumentException("invalid purposes mode, want PURPOSE_ENCRYPT | PURPOSE_DECRYPT got "
                    + q3.c_2.a.getPurposes())
        }
        if (!Arrays.equals(
                q3.c_2.a.getEncryptionPaddings(),
                arrayOf<String>(KeyProperties.ENCRYPTION_PADDING_NONE)
            )
        ) {
            throw IllegalArgumentException(
                "invalid padding mode, want NoPadding got "
                        + java.util.Arrays.toString(q3.c_2.a.getEncryptionPaddings())
            )
        }
        if (q3.c_2.a.isUserAuthenticationRequired()) {
            // With user authentication, a validity window of at least one second is required;
            // per-operation auth throws.
            if (q3.c_2.a.getUserAuthenticationValidityDurationSeconds() < 1) {
                throw IllegalArgumentException("per-operation authentication is not supported (UserAuthenticationValidityDurationSeconds must be >0)")
            }
        }
        // Locking keeps two threads from generating a key for the same alias at once.
        synchronized(q3.c_2.b) {
            val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
            // AndroidKeyStore must be loaded before it can be queried.
            keyStore.load(null)
            // An existing key is reused; one is generated only on first use.
            if (!keyStore.containsAlias(masterKeyAlias)) {
                try {
                    val keyGenerator = KeyGenerator.getInstance(
                        "AES",
                        "AndroidKeyStore"
                    )
                    keyGenerator.init(q3.c_2.a)
                    keyGenerator.generateKey()
                } catch (exception: ProviderException) {
                    // Rethrown as a checked GeneralSecurityException so it is handled like the
                    // other key failures.
                    throw GeneralSecurityException(exception.message, exception)
                }
            }
        }
        // Keysets are stored under these names in the same file as the data; renaming them loses
        // access to stored values.
        val keysetPrefName = "__androidx_security_crypto_encrypted_prefs_key_keyset__"
        val prefFileName = "secure_prefs"

        // Register the primitives the keysets need; reading the field makes sure its class is initialized
        f6.a_2.a
        a6.n_2.h(f6.c_2.b)
        if (!e6.a_2.a()) {
            a6.n_2.f(b6.h_2(F_2::class.java, arrayOf(b6.f_2(a6.c_2::class.java, 9)), 8), true)
        }
        b6.a_2.a()

        // Build KeysetHandles to encrypt data inside preferences.
        val appContext = context.applicationContext
        val aeadKeyHandle = e1_2()
        // This keyset uses the AES256_SIV template and is stored under keysetPrefName.
        aeadKeyHandle.f = a6.b_2.a("AES256_SIV")
        // applicationContext can be null; fail before any keyset is read or written.
        if (appContext == null) {
            throw IllegalArgumentException("need an Android context")
        }
        aeadKeyHandle.a = appContext
        aeadKeyHandle.b = keysetPrefName
        aeadKeyHandle.c = prefFileName
        var masterKeyUri = "android-keystore://$masterKeyAlias"
        if (!masterKeyUri.startsWith("android-keystore://")) {
            throw IllegalArgumentException("key URI must start with android-keystore://")
        }
        aeadKeyHandle.d = masterKeyUri
        val keyStorage = aeadKeyHandle.a().a()

        val keysetPrefNameValues = "__androidx_security_crypto_encrypted_prefs_value_keyset__"

        val deterministicKeyHandle = e1_2()
        // This keyset uses the AES256_GCM template and is stored under the value keyset name.
        deterministicKeyHandle.f = a6.b_2.a("AES256_GCM")
        deterministicKeyHandle.a = appContext
        deterministicKeyHandle.b = keysetPrefNameValues
        deterministicKeyHandle.c = prefFileName
        masterKeyUri = "android-keystore://$masterKeyAlias"
        if (!masterKeyUri.startsWith("android-keystore://")) {
            throw IllegalArgumentException("key URI must start with android-keystore://")
        }
        deterministicKeyHandle.d = masterKeyUri
        val valueStorage = deterministicKeyHandle.a().a()
        val aead = keyStorage.J(a6.c_2::class.java) as a6.c_2
        val daead = valueStorage.J(a6.a_2::class.java) as a6.a_2

        // The same private file that holds both keysets.
        val preferences = appContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
        return q3.b_2(preferences, daead, aead)
    }

    fun getEncryptedPrefs(context: Context): SharedPreferences {
        // Fast path without locking once the instance exists.
        val cached = prefsCache
        if (cached != null) return cached

        synchronized(this) {
            // Re-read under the lock so only one thread builds the instance.
            var prefs = prefsCache
            if (prefs == null) {
                // Application context, so the cached instance holds no Activity.
                val appCtx = context.applicationContext
                prefs = try {
                    createEncryptedPrefs(appCtx)
                } catch (e: Exception) {
                    StorageUtils.resetSecurePrefs(appCtx)
                    createEncryptedPrefs(appCtx)
                }
                prefsCache = prefs
            }
            return prefs
        }
    }
}
