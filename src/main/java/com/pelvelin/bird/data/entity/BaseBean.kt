/*
 * Gson envelope of code, msg and a JSON object under data; code defaults to 0.
 */
package com.pelvelin.bird.data.entity

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class BaseBean (
    @SerializedName("code")
    var code: Int = 0,
    @SerializedName("msg")
    var message: String,
    @SerializedName("data")
    var data: JsonObject
){
}
