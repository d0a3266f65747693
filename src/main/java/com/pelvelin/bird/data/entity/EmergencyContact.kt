/*
 * Mutable name, mobile and relation strings for one contact entry.
 */
package com.pelvelin.bird.data.entity

data class EmergencyContact (
        var name: String,
        var mobile: String,
        var relation: String
)
