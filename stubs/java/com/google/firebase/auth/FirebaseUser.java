/* Stand-in for the unserved Firebase Auth SDK, in-memory, for this build (see FirebaseAuth). */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
