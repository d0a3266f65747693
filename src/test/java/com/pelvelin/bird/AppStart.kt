/*
 * Launches whichever activity the package's launcher intent names and waits for its first toast.
 * It then prints the screen class and app name, the URL in its bridge web view, that page's body
 * fetched over HTTP, and the toast text.
 */
package com.pelvelin.bird

import android.widget.FrameLayout
import com.pelvelin.bridgewebview.BridgeWebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL

/**
 * The start (README): the app in its host, Robolectric, with the stand-in server on this machine. Not a test;
 * the default test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // Touching stubServer starts it and points bird.server at it before the app starts.
        stubServer
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(Class.forName(launch!!.component!!.className).asSubclass(android.app.Activity::class.java), launch).setup().get()
        // waitFor idles the main looper until any toast exists, and fails after 10 s.
        waitFor { ShadowToast.getLatestToast() != null }
        val webView = activity.findViewById<FrameLayout>(R.id.fl_webview_container).getChildAt(0) as BridgeWebView
        val url = shadowOf(webView.view as android.webkit.WebView).lastLoadedUrl
        println("screen: ${activity.javaClass.name} (${app.getString(R.string.app_name)})")
        println("web view: $url")
        println("page: ${URL(url).readText()}")
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
    }
}
