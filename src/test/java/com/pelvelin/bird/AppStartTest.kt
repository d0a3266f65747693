/*
 * Checks that the launcher intent names AppMainActivity and that starting it loads
 * Config.APP_HOME_PAGE into its bridge web view.
 */
package com.pelvelin.bird

import android.widget.FrameLayout
import com.pelvelin.bird.feature.app.AppMainActivity
import com.pelvelin.bridgewebview.BridgeWebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherOpensHomePage() {
        // Starts the stub server and sets bird.server before the app reads it.
        stubServer
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(AppMainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(AppMainActivity::class.java, launch).setup().get()
        val webView = activity.findViewById<FrameLayout>(R.id.fl_webview_container).getChildAt(0) as BridgeWebView
        // The bridge web view wraps a system WebView, and that WebView's shadow reports the last
        // URL passed to loadUrl.
        assertEquals(Config.APP_HOME_PAGE, shadowOf(webView.view as android.webkit.WebView).lastLoadedUrl)
    }
}
