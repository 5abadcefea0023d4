/*
 * Stand-in for the Kotlin extension module of Cloud Firestore (firebase-firestore-ktx, not served
 * by the registry): the `Firebase.firestore` entry point, giving the in-memory stand-in store.
 */
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
