/* Stand-in for the unserved Firebase Auth SDK, in-memory, for this build (see FirebaseAuth). */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
