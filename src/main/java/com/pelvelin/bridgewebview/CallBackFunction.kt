/*
 * Carries a handler's answer string back to the calling page.
 */
package com.pelvelin.bridgewebview

interface CallBackFunction {
    fun onCallBack(data: String)
}
