/*
 * Data class wrapping the single token string of a login response.
 */
package com.pelvelin.bird.data.entity

data class LoginResp(
    val token: String
)
