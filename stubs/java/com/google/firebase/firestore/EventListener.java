/* Stand-in for the unserved Cloud Firestore SDK, in-memory, for this build (see FirebaseFirestore). */
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
