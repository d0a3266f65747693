/*
 * Exposes one JavaScript object on the web view and dispatches each page call to the handler
 * registered under its name. Calls to unknown names go to a replaceable default handler, so every
 * call still gets an answer.
 */
package com.pelvelin.bridgewebview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.tencent.smtt.sdk.WebView
import org.json.JSONObject

/**
 * The page calls `window.birdBridge.callHandler(name, data, callbackId)`; the handler registered under that
 * name runs on the main thread, and its answer goes back to `window.birdBridge.onCallBack(callbackId, answer)`.
 */
class BridgeWebView(context: Context) : WebView(context) {

    /**
     * Keyed by handler name; registering the same name again replaces the earlier handler.
     */
    private val mHandlers = HashMap<String, BridgeHandler>()

    private var mDefaultHandler: BridgeHandler = DefaultHandler()

    private val mMainHandler = Handler(Looper.getMainLooper())

    init {
        // Added in the constructor, so the object is present before any page is loaded.
        addJavascriptInterface(JsBridge(), JS_NAME)
    }

    fun registerHandler(name: String, handler: BridgeHandler) {
        mHandlers[name] = handler
    }

    fun setDefaultHandler(handler: BridgeHandler) {
        mDefaultHandler = handler
    }

    inner class JsBridge {
        @JavascriptInterface
        fun callHandler(name: String, data: String, callbackId: String) {
            // JavaScript interface calls arrive off the main thread, so handlers are posted to the
            // main looper.
            mMainHandler.post {
                (mHandlers[name] ?: mDefaultHandler).handler(data, object : CallBackFunction {
                    override fun onCallBack(data: String) {
                        // Both id and answer pass through JSONObject.quote, so quotes or newlines
                        // in them stay inside JavaScript string literals.
                        loadUrl("javascript:window.$JS_NAME.onCallBack(${JSONObject.quote(callbackId)}, ${JSONObject.quote(data)})")
                    }
                })
            }
        }
    }

    companion object {
        const val JS_NAME = "birdBridge"
    }
}
