/*
 * Pairs an app name with a nonce string as one value.
 */
package com.pelvelin.bird.data.entity

data class AuthTask(
    val appName: String,
    val nonce: String
)
