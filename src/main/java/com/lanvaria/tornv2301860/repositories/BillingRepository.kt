package com.lanvaria.tornv2301860.repositories

import android.util.Base64
import com.android.billingclient.api.Purchase
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that a purchase was signed by the store with the app's licence key (base64 X.509 RSA
 * public key, from the "billing.public.key" setting). Without a key no purchase is valid.
 */
class BillingRepository(private val base64PublicKey: String = System.getProperty(PUBLIC_KEY_SETTING, "")!!) {

    fun isSignatureValid(purchase: Purchase): Boolean {
        if (base64PublicKey.isEmpty() || purchase.signature.isEmpty()) return false
        return try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(key)
            verifier.update(purchase.originalJson.toByteArray())
            verifier.verify(Base64.decode(purchase.signature, Base64.DEFAULT))
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        const val PUBLIC_KEY_SETTING = "billing.public.key"
    }
}
