/*
 * Drives the Auth library's face-check, Alipay-data and operator flows against the stub server,
 * mapping each SDK outcome to the AuthStatus the callback must report. It also covers a stale
 * nonce, network failures, destroyed activities and clear(). Each flow is started through
 * result(), which clears status, runs the call and waits for the callback.
 */
package com.pelvelin.bird

import android.app.Activity
import com.alibaba.security.rp.RPSDK
import com.evnerel.auth.base.interfaces.IAuth
import com.evnerel.auth.base.interfaces.NotifyT
import com.evnerel.auth.data.Auth
import com.evnerel.auth.data.entity.AuthStatus
import com.moxie.client.manager.MoxieSDK
import com.pelvelin.bird.data.DataManager
import com.pelvelin.bird.data.entity.AuthTask
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.net.ServerSocket

class AuthTest : AppTest() {

    private val auth: IAuth = Auth()

    /**
     * Last status the callback delivered; null means none has arrived yet.
     */
    private var status: AuthStatus? = null

    private val callback = NotifyT<AuthStatus> { status = it }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup()

    /**
     * Resets status first so an earlier answer cannot satisfy the wait. It waits up to 40 s and
     * fails through waitFor's AssertionError if no answer comes.
     */
    private fun result(start: () -> Unit): AuthStatus? {
        status = null
        start()
        waitFor(40_000) { status != null }
        return status
    }

    /**
     * Asks the app for a real-name task and idles the main looper until its subscriber has run.
     */
    private fun nonce(): String {
        var task: AuthTask? = null
        DataManager.INSTANCE.realNameTask().subscribe { task = it }
        waitFor { task != null }
        return task!!.nonce
    }

    @Test
    fun faceCheckVerdicts() {
        val userId = signIn().get("id").asString
        val activity = activity().get()
        // An in-progress audit and an audit exception both map to AUTH_UNKNOW, and an unperformed
        // audit maps to AUTH_CANCEL.
        for ((audit, expected) in listOf(
                RPSDK.AUDIT.AUDIT_PASS to AuthStatus.AUTH_SUCCESS,
                RPSDK.AUDIT.AUDIT_FAIL to AuthStatus.AUTH_FAIL,
                RPSDK.AUDIT.AUDIT_NOT to AuthStatus.AUTH_CANCEL,
                RPSDK.AUDIT.AUDIT_IN_AUDIT to AuthStatus.AUTH_UNKNOW,
                RPSDK.AUDIT.AUDIT_EXCEPTION to AuthStatus.AUTH_UNKNOW)) {
            RPSDK.setVerdict(audit)
            // nonce() runs inside the lambda, so every verdict gets a fresh task rather than
            // reusing one.
            assertEquals(expected, result { auth.startAuthLivingAli(activity, callback, userId, nonce()) })
        }
    }

    @Test
    fun alipayDataCheck() {
        val userId = signIn().get("id").asString
        val activity = activity().get()
        MoxieSDK.setResultCode(1)
        assertEquals(AuthStatus.AUTH_SUCCESS, result { auth.startAuthZhifubao(activity, callback, userId) })
        MoxieSDK.setResultCode(-3)
        assertEquals(AuthStatus.AUTH_FAIL, result { auth.startAuthZhifubao(activity, callback, userId) })
        // With an error code set, the flow fails and shows the asserted toast.
        MoxieSDK.setErrorCode(1)
        assertEquals(AuthStatus.AUTH_FAIL, result { auth.startAuthZhifubao(activity, callback, userId) })
        assertEquals("SDK打开失败!", toast())
        // Closing the aliauth service on the stub server gives AUTH_UNKNOW; the finally block
        // reopens it so later tests are unaffected.
        stubServer.closedServices.add("aliauth")
        try {
            assertEquals(AuthStatus.AUTH_UNKNOW, result { auth.startAuthZhifubao(activity, callback, userId) })
        } finally {
            stubServer.closedServices.clear()
        }
    }

    @Test
    fun refusalsAndFailures() {
        val userId = signIn().get("id").asString
        val activity = activity().get()
        // A nonce not obtained through nonce() is refused with AUTH_FAIL and the asserted toast.
        assertEquals(AuthStatus.AUTH_FAIL, result { auth.startAuthLivingAli(activity, callback, userId, "stale") })
        assertEquals("认证已失效", toast())

        // Saved here and put back in finally; it is non-null because resetApp has already started
        // stubServer.
        val server = System.getProperty("bird.server")
        // This socket is bound but never accepts or answers, so a request to its port connects and
        // then waits out the client timeout.
        ServerSocket(0).use { silent ->
            try {
                System.setProperty("bird.server", "http://127.0.0.1:9/")
                assertEquals(AuthStatus.AUTH_FAIL, result { auth.startAuthZhifubao(activity, callback, userId) })
                assertEquals(app.getString(R.string.error_network), toast())
                System.setProperty("bird.server", "http://127.0.0.1:${silent.localPort}/")
                assertEquals(AuthStatus.AUTH_FAIL, result { auth.startAuthZhifubao(activity, callback, userId) })
                assertEquals(app.getString(R.string.error_timeout), toast())
                // Answers every path with status 502 and an HTML body, which the app reports as a
                // JSON syntax error.
                val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
                page.createContext("/") { exchange ->
                    exchange.sendResponseHeaders(502, 0)
                    exchange.responseBody.use { it.write("<html>Bad Gateway</html>".toByteArray()) }
                }
                page.start()
                System.setProperty("bird.server", "http://127.0.0.1:${page.address.port}/")
                assertEquals(AuthStatus.AUTH_FAIL, result { auth.startAuthZhifubao(activity, callback, userId) })
                assertEquals(app.getString(R.string.error_json_syntax), toast())
                page.stop(0)
            } finally {
                System.setProperty("bird.server", server)
            }
        }
    }

    @Test
    fun destroyedActivityAndClearDropCallbacks() {
        val userId = signIn().get("id").asString
        // Taken through pause, stop and destroy before the call, so the flow starts on an activity
        // that is already gone.
        val destroyed = activity().pause().stop().destroy().get()
        status = null
        auth.startAuthOperator(destroyed, callback, userId, "张三", "11010119900307123X", "13800000001", null)
        // getLatestDialog() is null until a dialog is made, and null == false is false, so this
        // waits for a dialog to exist and then be hidden.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == false }

        MoxieSDK.setResultCode(1)
        auth.startAuthZhifubao(activity().get(), callback, userId)
        auth.clear()
        // Gives the background request time to answer before the looper is idled, so a late
        // callback would still be seen.
        Thread.sleep(300)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == false }
        // status was reset only once before both flows, so neither the destroyed-activity flow nor
        // the cleared Alipay flow may have reported anything.
        assertNull(status)
    }
}
