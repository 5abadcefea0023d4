/* Stand-in for the unserved Cloud Firestore SDK, in-memory, for this build (see FirebaseFirestore). */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
