/*
 * Holds a subset of UserData's fields, leaving out hash, token and tokenGenerationTimestamp.
 */
package com.lanvaria.tornv2301860.db.shared.data

data class UserLoginData(
    val id: Int,
    val username: String,
    val email: String,
    val api: String,
    val accessToken: String,
    val refreshToken: String,
    val apiToken : String,
)
