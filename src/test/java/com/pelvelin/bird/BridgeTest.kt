package com.pelvelin.bird

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.pelvelin.bird.feature.app.AppMainActivity
import com.pelvelin.bird.feature.webview.WebViewActivity
import com.pelvelin.bird.utils.SingleToast
import com.pelvelin.bird.widget.LoadingDialog
import com.pelvelin.bridgewebview.BridgeWebView
import com.pelvelin.bridgewebview.DefaultHandler
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

/**
 * Calls each main-screen bridge handler the way the page does, through callBridge, and checks its
 * answer, the intents it starts, its toasts and web view reloads. It also covers back, result and
 * location handling on the main screen, URL and SSL handling on the web-view screen, and the
 * single loading dialog and toast.
 */
class BridgeTest : AppTest() {

    @Test
    fun deviceInfo() {
        val activity = launchMain()
        // Signed out, AppName is fixed and DeviceType is Build.MODEL. IMEI is empty because
        // RCInfoUtils gives "" when the device id can't be read, and uid is absent.
        val anonymous = JSONObject(callBridge(activity, "bridgeDeviceInfo", ""))
        assertEquals("cnyq", anonymous.getString("AppName"))
        assertEquals(Build.MODEL, anonymous.getString("DeviceType"))
        assertEquals("", anonymous.getString("IMEI"))
        assertFalse(anonymous.has("uid"))

        val user = signIn()
        // Uses a fresh main screen after signIn, since launchMain waits for user info only when a
        // token is saved.
        val info = JSONObject(callBridge(launchMain(), "bridgeDeviceInfo", ""))
        // Token must equal what signIn saved under "token" in the "bird" preferences.
        assertEquals(app.getSharedPreferences("bird", Context.MODE_PRIVATE).getString("token", null), info.getString("Token"))
        assertEquals(user.get("id").asInt, info.getInt("uid"))
        assertEquals(user.get("phone").asString, info.getString("mobile"))
    }

    @Test
    fun openUrl() {
        val activity = launchMain()
        // The handler answers "" and opens the URL with ACTION_VIEW.
        assertEquals("", callBridge(activity, "bridgeOpenUrl", "{\"url\":\"https://example.com/a\"}"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/a", intent.dataString)

        // An empty url, or a body that isn't JSON, starts nothing, yet the page still gets the ""
        // answer.
        assertEquals("", callBridge(activity, "bridgeOpenUrl", "{\"url\":\"\"}"))
        assertEquals("", callBridge(activity, "bridgeOpenUrl", "not json"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // With activity checking on, Robolectric throws when an intent has no matching activity;
        // the handler must still answer "" for an unknown scheme.
        shadowOf(app).checkActivities(true)
        assertEquals("", callBridge(activity, "bridgeOpenUrl", "{\"url\":\"nosuchapp://a\"}"))
    }

    @Test
    fun openAliPay() {
        val activity = launchMain()
        callBridge(activity, "bridgeOpenAliPay", "{\"url\":\"https://example.com/p\"}")
        // No app handles the alipays scheme yet, so the handler shows the not-installed toast and
        // starts nothing.
        assertEquals(app.getString(R.string.error_alipay_not_install), toast())
        assertNull(shadowOf(activity).nextStartedActivity)

        val alipay = ComponentName("com.example.alipay", "com.example.alipay.Main")
        // Registers an activity whose filter takes VIEW intents for the alipays scheme, so the
        // handler now finds a receiver.
        shadowOf(app.packageManager).addActivityIfNotPresent(alipay)
        shadowOf(app.packageManager).addIntentFilterForActivity(alipay, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("alipays")
        })
        callBridge(activity, "bridgeOpenAliPay", "{\"url\":\"https://example.com/p\"}")
        assertEquals("alipays://platformapi/startApp?appId=10000011&url=https%3A%2F%2Fexample.com%2Fp",
                shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun payNative() {
        val activity = launchMain()
        // Takes the reload count before the call, so the check below counts only this payment.
        val reloads = webView(activity).reloadInvocations
        callBridge(activity, "bridgeOpenAliPayNative", "{\"url\":\"order\"}")
        // The payment result arrives later, hence waitFor instead of callBridge's single idle; a
        // failed payment also reloads the page once.
        waitFor { toast() == app.getString(R.string.pay_failed) }
        assertEquals(reloads + 1, webView(activity).reloadInvocations)

        PayTask.setResultStatus("9000")
        try {
            callBridge(activity, "bridgeOpenAliPayNative", "{\"url\":\"order\"}")
            waitFor { toast() == app.getString(R.string.pay_success) }
        } finally {
            // Puts the status back even when the wait times out, so later tests do not run with
            // "9000".
            PayTask.setResultStatus("6001")
        }
    }

    @Test
    fun changeStatusBarColour() {
        val activity = launchMain()
        callBridge(activity, "bridgeChangeColor", "{\"msg\":\"#FF0000\"}")
        assertEquals(Color.RED, activity.window.statusBarColor)
        // A string that can't be parsed as a colour leaves the previous colour in place.
        callBridge(activity, "bridgeChangeColor", "{\"msg\":\"not a colour\"}")
        assertEquals(Color.RED, activity.window.statusBarColor)
    }

    @Test
    fun unknownCertificationAndUnknownHandler() {
        val activity = launchMain()
        // Clears earlier toasts so the null check below sees only this call's effect.
        ShadowToast.reset()
        assertEquals("", callBridge(activity, "bridgeToCertificationPage", "{\"msg\":\"other\"}"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(toast())
        // An unregistered name falls through to DefaultHandler.
        assertEquals(DefaultHandler.NO_HANDLER, callBridge(activity, "bridgeNoSuchHandler", "{}"))
    }

    @Test
    fun mainScreenBackResultsAndLocation() {
        // Granted before setup, so the screen registers one location listener when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val controller = Robolectric.buildActivity(AppMainActivity::class.java).setup()
        val activity = controller.get()
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        assertEquals(1, locationManager.locationUpdateListeners.size)
        val web = webView(activity)

        // With history, back goes back in the web view and the screen stays open.
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        // A new intent reloads the page once, and a result from WebViewActivity reloads it again,
        // even with result code 0.
        controller.newIntent(Intent(activity, AppMainActivity::class.java))
        assertEquals(1, web.reloadInvocations)
        val webScreen = Intent(activity, WebViewActivity::class.java)
        activity.startActivityForResult(webScreen, 1)
        shadowOf(activity).receiveResult(webScreen, 0, null)
        assertEquals(2, web.reloadInvocations)

        // Pausing removes the location listener.
        controller.pause()
        assertEquals(0, locationManager.locationUpdateListeners.size)
        // Without history, back finishes the screen.
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewScreen() {
        // The screen loads the url extra in its bridge web view.
        val intent = Intent(app, WebViewActivity::class.java).putExtra("url", "https://example.com/start")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val web = webView(activity)
        assertEquals("https://example.com/start", web.lastLoadedUrl)
        val view = activity.findViewById<FrameLayout>(R.id.fl_webview_container).getChildAt(0) as BridgeWebView
        val client = view.webViewClient

        // An https link is loaded in the same view and reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/next"))
        assertEquals("https://example.com/next", web.lastLoadedUrl)
        // Builds a WebResourceRequest with a dynamic proxy: it gives the weixin URL, GET and no
        // headers, and false for every other method.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            when (m.name) {
                "getUrl" -> Uri.parse("weixin://pay?x=1")
                "getMethod" -> "GET"
                "getRequestHeaders" -> emptyMap<String, String>()
                else -> false
            }
        } as WebResourceRequest
        // This overload is called on the client of the underlying android WebView; a non-web
        // scheme is handed to another app through a started intent.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(view.view as android.webkit.WebView, request))
        assertEquals("weixin://pay?x=1", shadowOf(activity).nextStartedActivity.dataString)

        var cancelled = false
        // cancel() must be called, and proceed() fails the test; the SslError proxy answers null
        // for every method.
        client.onReceivedSslError(view, object : SslErrorHandler {
            override fun proceed() = throw AssertionError("proceeded")
            override fun cancel() {
                cancelled = true
            }
        }, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SslError::class.java)) { _, _, _ -> null } as SslError)
        assertTrue(cancelled)

        assertTrue(client.shouldOverrideUrlLoading(view, "Bird://auth/done"))
        assertTrue(activity.isFinishing)
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun loadingDialogAndToastOneAtATime() {
        val activity = launchMain()
        LoadingDialog.show(activity, "一键登录中")
        val first = ShadowDialog.getLatestDialog()
        assertEquals("一键登录中", first.findViewById<TextView>(R.id.tv_loading_dialog).text)
        // A second show hides the first dialog, and without text its label is GONE.
        LoadingDialog.show(activity)
        val second = ShadowDialog.getLatestDialog()
        assertFalse(first.isShowing)
        assertEquals(View.GONE, second.findViewById<View>(R.id.tv_loading_dialog).visibility)
        LoadingDialog.hideLoadingDialog()
        assertFalse(second.isShowing)

        SingleToast.showToast("a")
        val toastA = ShadowToast.getLatestToast()
        // Showing another toast cancels the one before.
        SingleToast.showToast(R.string.pay_success)
        assertTrue(shadowOf(toastA).isCancelled)
        assertEquals(app.getString(R.string.pay_success), toast())
    }
}
