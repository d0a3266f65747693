/*
 * Hosts a full-screen page in a bridge web view, loaded from the "url" extra, and watches its
 * navigation. A page address beginning with "bird" ends the activity with RESULT_OK, so the caller
 * learns the flow completed. Addresses that start with one of the listed app schemes are handed to
 * other apps as intents. Every other address is loaded in the same view. The view is built in
 * initView, and onDestroy detaches and destroys it, so initView must have run first.
 */
package com.pelvelin.bird.feature.webview

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.FrameLayout
import com.pelvelin.bird.R
import com.pelvelin.bird.base.BaseActivity
import com.pelvelin.bridgewebview.BridgeWebView
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

class WebViewActivity : BaseActivity() {
    private lateinit var mWebView: BridgeWebView
    private lateinit var flContainer: FrameLayout

    override fun getLayoutId() = R.layout.activity_webview

    /**
     * The container is emptied before destroy() so the web view is already detached from the
     * layout when it is torn down; both lateinit fields must have been set by initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        flContainer.removeAllViews()
        mWebView.removeAllViews()
        mWebView.destroy()
    }

    override fun initView() {
        flContainer = findViewById(R.id.fl_webview_container)
        // Built in code and attached to the layout container at full size, rather than inflated,
        // so onDestroy can remove it from the container itself.
        mWebView = BridgeWebView(this).apply {
            flContainer.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            this.settings.apply {
                domStorageEnabled = true
                javaScriptEnabled = true
                blockNetworkImage = false
                javaScriptCanOpenWindowsAutomatically = true
                loadsImagesAutomatically = true
            }
            this.webChromeClient = WebChromeClient()
            // URL schemes handed over to external apps instead of being loaded here
            val whiteList = "tbopen://|taobao://|alipayqr://|alipays://|wechat://|weixin://|mqq://|mqqwpa://|openApp.jdMobile://|openapp.jdmobile://"
            this.webViewClient = object : WebViewClient() {
                override fun onReceivedSslError(
                    webView: WebView,
                    sslErrorHandler: SslErrorHandler,
                    sslError: SslError
                ) {
                    // Any certificate error cancels the load, so such a page is never shown.
                    sslErrorHandler.cancel()
                }

                override fun onPageStarted(
                    view: WebView,
                    url: String,
                    favicon: Bitmap?
                ) {
                    super.onPageStarted(view, url, favicon)
                    // A "bird" scheme URL signals completion back to the caller
                    if (url.startsWith("bird", true)) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }

                // The request-based overload forwards to the string overload, so both callback
                // paths apply the same rules.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    return shouldOverrideUrlLoading(view, request.url.toString())
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    url: String
                ): Boolean {
                    if (url.startsWith("bird", true)) {
                        setResult(Activity.RESULT_OK)
                        finish()
                        return true
                    }
                    // Unlike the "bird" check, this match is case-sensitive, which is why the jd
                    // scheme appears in two spellings in the list.
                    for (u in whiteList.split("|")) {
                        if (url.startsWith(u)) {
                            try {
                                // URI_INTENT_SCHEME also parses "intent:" style URIs. Clearing
                                // component and selector and adding CATEGORY_BROWSABLE leaves the
                                // intent to resolve through its data and category alone, not
                                // through a named target class.
                                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.component = null
                                intent.selector = null
                                startActivity(intent)
                                return true
                            } catch (e: Exception) {
                                // If parsing fails or no app handles the intent, the error is only
                                // logged and the loop moves on to the remaining prefixes.
                                e.printStackTrace()
                            }
                        }
                    }
                    // Any address that is not handed off is loaded here, and returning true keeps
                    // the engine from loading it a second time.
                    view.loadUrl(url)
                    return true
                }
            }
        }
        // If the "url" extra is missing, null is passed to loadUrl.
        mWebView.loadUrl(intent.getStringExtra("url"))
    }
}
