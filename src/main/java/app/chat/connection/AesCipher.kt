/*
 * Decrypts Base64 text with AES, using a 16-byte key derived from a password. decrypt asks
 * createKey for the key, picks the cipher mode from the protocol number, then decodes the Base64,
 * decrypts it and turns the bytes back into UTF-8 text.
 */
package app.chat.connection

import android.text.TextUtils
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesCipher {

    val IV = byteArrayOf(
        // 비어있음
    )

    // The key is the first 16 bytes of the password, zero-padded when shorter.
    fun createKey(password: String?): SecretKeySpec? {
        // A null or empty password yields no key at all, so the method returns null.
        return if (TextUtils.isEmpty(password)) {
            null
        } else {
            val temp = ByteArray(16)
            var src = password!!.toByteArray(Charsets.UTF_8)
            // Copying the smaller of the two lengths keeps at most 16 UTF-8 bytes: a 20-byte
            // password loses its last 4 bytes, and a multi-byte character can be cut in half.
            System.arraycopy(src, 0, temp, 0, Math.min(temp.size, src.size))
            SecretKeySpec(temp, "AES")
        }
    }

    fun decrypt(protocol: Int, password: String?, encodedStr: String): String {
        var decryptedStr = encodedStr
        // Empty input is returned unchanged, without building a key or cipher.
        if (decryptedStr.isNotEmpty()) {
            val skeySpec = createKey(password)

            // Only protocol 1 selects CBC with PKCS5 padding; any other number, including 0,
            // selects GCM.
            val cipher = when (protocol) {
                1 -> Cipher.getInstance("AES/CBC/PKCS5Padding")
                else -> Cipher.getInstance("AES/GCM/NoPadding")
            }

            val ivSpec = IvParameterSpec(IV)

            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec)

            val decrypted = Base64.decode(decryptedStr, Base64.NO_WRAP)
            val original: ByteArray = cipher.doFinal(decrypted)
            decryptedStr = String(original, Charsets.UTF_8)
        }
        return decryptedStr
    }
}
