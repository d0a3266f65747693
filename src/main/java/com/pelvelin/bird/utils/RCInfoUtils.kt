package com.pelvelin.bird.utils

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.TelephonyManager
import com.pelvelin.bird.App

/**
 * A null id and a SecurityException both give the empty string, so getImei never returns null.
 */
object RCInfoUtils {

    /**
     * The device id, or an empty string when it can't be read.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getImei(): String = try {
        (App.getInstance().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId ?: ""
    } catch (e: SecurityException) {
        ""
    }
}
