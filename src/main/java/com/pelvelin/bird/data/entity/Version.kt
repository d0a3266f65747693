/*
 * Latest-version answer: an optional Android entry with version, url and force-update flag.
 */
package com.pelvelin.bird.data.entity

data class Version(
    val androidVersion: AndroidVersion?
) {
    data class AndroidVersion(
        val version: String,
        val url: String,
        val isForceUpdate: Boolean
    )
}
