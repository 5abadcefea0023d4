/*
 * Listens to a Firestore document and starts a token refresh through AuthSession's companion. This
 * happens only when a snapshot arrives without error, for an existing document, with a token field
 * equal to an empty string.
 */
package app.core

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException

class TokenSnapshotListener(private val session: AuthSession) : EventListener<DocumentSnapshot> {
    override fun onEvent(value: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        if (error != null || value == null || !value.exists()) return
        // A missing token field reads as null and does not trigger a refresh.
        if (value.data?.get("token") == "") {
            AuthSession.refreshAuthToken2(session)
        }
    }
}
