/*
 * Encrypts and decrypts strings with a passphrase. Both directions derive their key and IV through
 * cipher() from the passphrase and the salt carried in the data, so output from encrypt decrypts
 * with the same passphrase.
 */
package com.lanvaria.tornv2301860.utils

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-CBC with a passphrase, in the OpenSSL "Salted__" form: base64 of "Salted__", an 8-byte
 * salt and the cipher text; key and IV come from the passphrase and salt (EVP_BytesToKey, MD5).
 */
object AES256 {
    private const val SALTED = "Salted__"

    fun encrypt(v: String, secretKey: String): String {
        val salt = ByteArray(8).also { SecureRandom().nextBytes(it) }
        val cipher = cipher(Cipher.ENCRYPT_MODE, secretKey, salt)
        val out = SALTED.toByteArray() + salt + cipher.doFinal(v.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(out, Base64.NO_WRAP)
    }

    fun decrypt(v: String, secretKey: String): String {
        // DEFAULT decoding also accepts line-wrapped input, not just the NO_WRAP form that encrypt
        // writes.
        val data = Base64.decode(v, Base64.DEFAULT)
        // Bytes 0 to 7 hold the prefix and are skipped, bytes 8 to 15 are the salt, and the rest
        // is cipher text; input shorter than 16 bytes throws.
        val salt = data.copyOfRange(8, 16)
        val cipher = cipher(Cipher.DECRYPT_MODE, secretKey, salt)
        return String(cipher.doFinal(data.copyOfRange(16, data.size)), Charsets.UTF_8)
    }

    private fun cipher(mode: Int, secretKey: String, salt: ByteArray): Cipher {
        val md5 = MessageDigest.getInstance("MD5")
        var block = ByteArray(0)
        var keyAndIv = ByteArray(0)
        // Each MD5 round yields 16 bytes and chains in the previous block; three rounds give 48
        // bytes, split into a 32-byte AES-256 key and a 16-byte IV.
        while (keyAndIv.size < 48) {
            md5.reset()
            block = md5.digest(block + secretKey.toByteArray(Charsets.UTF_8) + salt)
            keyAndIv += block
        }
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(keyAndIv.copyOfRange(0, 32), "AES"), IvParameterSpec(keyAndIv.copyOfRange(32, 48)))
        }
    }
}
