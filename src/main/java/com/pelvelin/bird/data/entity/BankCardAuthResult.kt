/*
 * Gson reads the JSON key "result" into the boolean isSuccess.
 */
package com.pelvelin.bird.data.entity

import com.google.gson.annotations.SerializedName

data class BankCardAuthResult(
    @SerializedName ("result")
    val isSuccess: Boolean
) {

}
