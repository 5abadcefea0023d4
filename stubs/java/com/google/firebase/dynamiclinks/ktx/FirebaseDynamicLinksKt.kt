/*
 * Stand-in for the Kotlin extension module of Firebase Dynamic Links (firebase-dynamic-links-ktx,
 * not served by the registry): the `Firebase.dynamicLinks` entry point of the real library.
 */
package com.google.firebase.dynamiclinks.ktx

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.getInstance()
