package com.pelvelin.bridgewebview

/**
 * Answers a call that names no registered handler.
 */
class DefaultHandler : BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        function.onCallBack(NO_HANDLER)
    }

    companion object {
        /**
         * BridgeTest compares an unknown handler's answer with this exact text.
         */
        const val NO_HANDLER = "no handler"
    }
}
