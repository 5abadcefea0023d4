/*
 * Thin static wrappers that forward to AES256 encrypt and decrypt; @JvmStatic lets Java callers
 * call them on ChCrypto directly.
 */
package com.lanvaria.tornv2301860.utils

import kotlin.jvm.JvmStatic

object ChCrypto {

    @JvmStatic
    fun aesEncrypt(v: String, secretKey: String): String {
        return AES256.encrypt(v, secretKey)
    }

    @JvmStatic
    fun aesDecrypt(v: String, secretKey: String): String {
        return AES256.decrypt(v, secretKey)
    }
}
