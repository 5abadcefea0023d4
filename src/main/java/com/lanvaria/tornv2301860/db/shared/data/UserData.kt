/*
 * Immutable user record combining identity fields, several token strings and a token generation
 * timestamp.
 */
package com.lanvaria.tornv2301860.db.shared.data

data class UserData(
    val id: Int,
    val username: String,
    val email: String,
    val api: String,
    val hash: String,
    val token: String,
    val tokenGenerationTimestamp: Long,
    val accessToken: String,
    val refreshToken: String,
    val apiToken : String,
)
