/*
 * Checks that FirebaseService writes a new auth token into the Firestore document named by the
 * device's ANDROID_ID, in the auth collection. A random device id keeps that document apart from
 * ones written in other runs. appStart runs first and creates the document. After each step the
 * main looper is idled, so snapshot callbacks are delivered before the asserts count them.
 */
package com.lanvaria.tornv2301860.services

import android.app.Application
import android.os.Looper
import android.provider.Settings
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class FirebaseServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun newAuthTokenReachesTheDeviceAuthDocumentListener() {
        val deviceId = "device-" + UUID.randomUUID()
        // Written before FirebaseService is built, so the service finds this id rather than the
        // emulated device's.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        val service = FirebaseService(app)
        runBlocking { service.appStart() }
        shadowOf(Looper.getMainLooper()).idle()

        // Records the token field of every snapshot, or null if a snapshot has no data; the first
        // snapshot shows the document as appStart left it.
        val tokens = ArrayList<Any?>()
        Firebase.firestore.collection("auth").document(deviceId)
            .addSnapshotListener { snapshot, _ -> tokens.add(snapshot?.data?.get("token")) }
        // The path WebAuthService takes when it has no first-login token left.
        service.setNewAuthToken("token-2")
        shadowOf(Looper.getMainLooper()).idle()

        // First the document appStart created with its own random token, then the new one.
        assertEquals(2, tokens.size)
        assertNotEquals("token-2", tokens[0])
        assertEquals("token-2", tokens[1])
    }
}
