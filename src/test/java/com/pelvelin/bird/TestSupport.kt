package com.pelvelin.bird

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.google.gson.JsonObject
import com.pelvelin.bird.data.CoreData
import com.pelvelin.bird.data.DataManager
import com.pelvelin.bird.data.entity.LoginResp
import com.pelvelin.bird.feature.app.AppMainActivity
import com.pelvelin.bridgewebview.BridgeWebView
import org.json.JSONArray
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.StubServer

/** The stand-in server, started once on a free port; the "bird.server" setting points both Configs at it. */
val stubServer: StubServer by lazy { StubServer(0).also { System.setProperty("bird.server", it.url()) } }

/** Lets the main looper run until the condition holds, waiting for the server's answers; at most 10 s. */
fun waitFor(millis: Long = 10_000, condition: () -> Boolean) {
    // Idles the main looper on each turn so server answers posted back to it are delivered,
    // polling every 10 ms.
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun resetApp() {
        stubServer
        // Clears the in-memory user so one test's login cannot leak into the next.
        CoreData.INSTANCE.userInfo = null
    }

    /** An account with a checked name and id card, logged in through the app's own call; its token is saved. */
    fun signIn(phone: String = "13800000001"): JsonObject {
        val user = stubServer.addUser(phone, "张三", "11010119900307123X")
        var resp: LoginResp? = null
        // Logs in through fastLogin with a carrier token the server issued for this phone.
        DataManager.INSTANCE.fastLogin(stubServer.issueCarrierToken(phone)).subscribe { resp = it }
        waitFor { resp != null }
        DataManager.INSTANCE.saveToSP("token", resp!!.token)
        return user
    }

    /** The main screen, once its user info has loaded (when signed in). */
    fun launchMain(): AppMainActivity {
        val activity = Robolectric.buildActivity(AppMainActivity::class.java).setup().get()
        // Only a signed-in start loads user info, so waiting without a token would time out.
        if (DataManager.INSTANCE.getFromSP("token").isNotEmpty()) waitFor { CoreData.INSTANCE.userInfo != null }
        return activity
    }

    fun webView(activity: Activity) = shadowOf(
            (activity.findViewById<FrameLayout>(R.id.fl_webview_container).getChildAt(0) as BridgeWebView).view
                    as android.webkit.WebView)

    /** Calls a handler as the page does and gives back its answer to the page. */
    fun callBridge(activity: Activity, name: String, data: String): String {
        val web = webView(activity)
        (web.getJavascriptInterface(BridgeWebView.JS_NAME) as BridgeWebView.JsBridge).callHandler(name, data, "7")
        shadowOf(Looper.getMainLooper()).idle()
        val js = web.lastLoadedUrl
        // The last loaded url is the onCallBack script. Its two quoted arguments parse as a JSON
        // array, so onCallBack("7", "") gives ["7",""].
        return JSONArray("[" + js.substringAfter("onCallBack(").removeSuffix(")") + "]").also {
            // Fails when the script answers a different callback id.
            check(it.getString(0) == "7")
        }.getString(1)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
