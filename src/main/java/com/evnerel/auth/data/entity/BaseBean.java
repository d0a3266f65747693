/*
 * Gson answer envelope: a numeric code, a message read from the JSON key "msg", and data kept as
 * an unparsed JsonElement.
 */
package com.evnerel.auth.data.entity;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class BaseBean {

    private int code;
    @SerializedName("msg")
    private String message;
    private JsonElement data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JsonElement getData() {
        return data;
    }
}
