package com.pelvelin.bird

import android.content.Intent
import com.pelvelin.bird.feature.app.AppMainActivity
import com.pelvelin.bird.feature.auth.BankCardAuthActivity
import com.pelvelin.bird.feature.auth.OperatorAuthActivity
import com.pelvelin.bird.feature.login.FastLoginActivity
import com.pelvelin.bird.feature.login.PhoneLoginActivity
import com.pelvelin.bird.feature.webview.WebViewActivity

/**
 * Opens each screen from the activity on top; the certification screens and the web view are started for a
 * result, so the main page reloads when they end.
 */
object Skip {
    /**
     * One code for every result start, so the code alone does not tell which screen ended.
     */
    private const val REQUEST_CODE = 1

    fun toFastLogin() = start(FastLoginActivity::class.java)

    fun toAppMain() = start(AppMainActivity::class.java)

    fun toPhoneInput() = start(PhoneLoginActivity::class.java)

    fun toOperatorAuth() = startForResult(Intent(App.instance, OperatorAuthActivity::class.java))

    /**
     * BankCardAuthActivity reads these extras under the same keys.
     */
    fun toBankCardAuth(name: String, idCard: String) = startForResult(
            Intent(App.instance, BankCardAuthActivity::class.java).putExtra("name", name).putExtra("idCard", idCard))

    fun toWebView(url: String) = startForResult(Intent(App.instance, WebViewActivity::class.java).putExtra("url", url))

    /**
     * Starts from the top activity, so no new-task flag is needed; fails if no activity has
     * resumed yet.
     */
    private fun start(cls: Class<*>) = App.instance.topActivity().startActivity(Intent(App.instance, cls))

    private fun startForResult(intent: Intent) = App.instance.topActivity().startActivityForResult(intent, REQUEST_CODE)
}
