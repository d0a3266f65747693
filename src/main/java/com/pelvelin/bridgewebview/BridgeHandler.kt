/*
 * What each named bridge handler implements: page data in, answer through the callback.
 */
package com.pelvelin.bridgewebview

interface BridgeHandler {
    fun handler(data: String, function: CallBackFunction)
}
