/*
 * Data class holding one token string, with generated equality and copy.
 */
package com.pelvelin.bird.data.entity

data class ECommerceAuthResp(
    val token: String
)
