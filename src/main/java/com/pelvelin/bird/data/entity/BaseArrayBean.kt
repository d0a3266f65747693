/*
 * Gson envelope: code, msg and data keys fill these fields, with data a JSON array; code defaults
 * to 0.
 */
package com.pelvelin.bird.data.entity

import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

data class BaseArrayBean (
    @SerializedName("code")
    var code: Int = 0,
    @SerializedName("msg")
    var message: String,
    @SerializedName("data")
    var data: JsonArray
){
}
