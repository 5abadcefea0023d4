/*
 * Checks BillingRepository's purchase signature check against a key pair made for each test
 * instance. The public half, Base64-encoded, is given to the repository as its key. The private
 * half signs the purchase JSON with SHA1withRSA. A purchase whose signature matches its JSON
 * passes. Changed JSON, or an empty key, is refused.
 */
package com.lanvaria.tornv2301860.repositories

import android.util.Base64
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class BillingRepositoryTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own freshly
     * generated RSA pair.
     */
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
    private val publicKey = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
    private val json = """{"orderId":"GPA.1","packageName":"com.lanvaria.tornv2301860","productId":"five","purchaseState":0,"purchaseToken":"token-1"}"""

    /**
     * Signs the string's UTF-8 bytes and returns the signature in Base64 without line breaks, the
     * form the first test expects isSignatureValid to accept.
     */
    private fun sign(data: String): String {
        val signer = Signature.getInstance("SHA1withRSA")
        signer.initSign(keyPair.private)
        signer.update(data.toByteArray())
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
    }

    @Test
    fun purchaseSignedWithTheLicenceKeyIsValid() {
        assertTrue(BillingRepository(publicKey).isSignatureValid(Purchase(json, sign(json))))
    }

    @Test
    fun alteredPurchaseOrMissingKeyIsNotValid() {
        // Replacing the product id changes the signed bytes, so a signature made over the
        // untouched JSON no longer matches.
        val altered = json.replace("five", "twentyfive")
        assertFalse(BillingRepository(publicKey).isSignatureValid(Purchase(altered, sign(json))))
        assertFalse(BillingRepository("").isSignatureValid(Purchase(json, sign(json))))
    }
}
