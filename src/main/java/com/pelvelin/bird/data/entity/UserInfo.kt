/*
 * User record: Gson fills userName from "user_name" and userIdCard from "user_id_card".
 */
package com.pelvelin.bird.data.entity

import com.google.gson.annotations.SerializedName

data class UserInfo(
        val id: Int,
        val phone: String,
        @SerializedName("user_name")
        val userName: String,
        @SerializedName("user_id_card")
        val userIdCard: String
)
