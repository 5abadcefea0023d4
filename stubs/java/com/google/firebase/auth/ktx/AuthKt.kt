/*
 * Stand-in for the Kotlin extension module of Firebase Auth (firebase-auth-ktx, not served by the
 * registry): the `Firebase.auth` entry point, giving the in-memory stand-in.
 */
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
