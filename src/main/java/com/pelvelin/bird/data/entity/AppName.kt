/*
 * Data class wrapping a single app name string; no behaviour.
 */
package com.pelvelin.bird.data.entity

data class AppName(
    val appName: String
)
