/*
 * Holds a contact's nullable name and non-null phone.
 */
package com.pelvelin.bird.data.entity

data class LocalContact(
    val name: String?,
    val phone: String
) {
    /**
     * Shows only the name, blank when null.
     */
    override fun toString(): String {
        return name ?: ""
    }
}
