package com.pelvelin.bird

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.widget.EditText
import com.evnerel.auth.base.Config as AuthConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.pelvelin.bird.data.CoreData
import com.pelvelin.bird.data.DataManager
import com.pelvelin.bird.feature.app.AppMainActivity
import com.pelvelin.bird.feature.login.FastLoginActivity
import com.pelvelin.bird.feature.login.PhoneLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Covers the one-tap login, fed a carrier token issued by the stub server, and the SMS-code login.
 * For each it checks the next screen, the saved token, the loaded user info and the recorded
 * device. It also covers fallbacks and refusals, logout through the bridge, and the main screen's
 * user-info errors.
 */
class LoginTest : AppTest() {

    /**
     * Class name of the next started activity, or null. Robolectric removes the intent it returns,
     * so each call sees the next one.
     */
    private fun nextScreen(activity: android.app.Activity): String? =
            shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun oneTapLoginWithCarrierToken() {
        // Phone-state and location permissions let the screen register one location listener at
        // setup.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = Robolectric.buildActivity(FastLoginActivity::class.java).setup().get()
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        assertEquals(1, shadowOf(locationManager).locationUpdateListeners.size)

        val phone = "13900000002"
        // Hands the one-tap helper a token the stub server issued for this number, so login
        // resolves to that phone.
        PhoneNumberAuthHelper.setLoginToken(stubServer.issueCarrierToken(phone))
        activity.findViewById<android.view.View>(R.id.btn_fast_login_next).performClick()
        // The loading dialog shows at once, before the server answers.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Waits both for the screen to finish and for the stub server to record a device.
        waitFor { activity.isFinishing && stubServer.devices.isNotEmpty() }

        assertEquals(AppMainActivity::class.java.name, nextScreen(activity))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(phone, CoreData.INSTANCE.userInfo.phone)
        assertTrue(DataManager.INSTANCE.getFromSP("token").isNotEmpty())
        assertEquals(stubServer.appName, AuthConfig.APP_KEY)
        // The recorded device carries this app's package name.
        assertEquals(app.packageName, stubServer.devices.values.first().get("packageName").asString)
    }

    @Test
    fun oneTapLoginWithoutCarrierFallsBackToCodeLogin() {
        val activity = Robolectric.buildActivity(FastLoginActivity::class.java).setup().get()
        // No login token was set, so one-tap fails: the toast shows and the code-login screen
        // opens in its place.
        activity.findViewById<android.view.View>(R.id.btn_fast_login_next).performClick()
        assertEquals("一键登录失败，请使用验证码登录", toast())
        assertEquals(PhoneLoginActivity::class.java.name, nextScreen(activity))
        assertTrue(activity.isFinishing)

        // Both code forms shown here suppress the failure toast; the no-carrier result and text
        // that isn't JSON show it.
        assertFalse(activity.shouldShowFailedToast("{\"code\":200020}"))
        assertFalse(activity.shouldShowFailedToast("{\"code\":\"-72932\"}"))
        assertTrue(activity.shouldShowFailedToast(PhoneNumberAuthHelper.NO_CARRIER))
        assertTrue(activity.shouldShowFailedToast("not json"))
    }

    @Test
    fun backArrowClosesLogin() {
        val activity = Robolectric.buildActivity(FastLoginActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.iv_fast_login_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun codeLogin() {
        val activity = Robolectric.buildActivity(PhoneLoginActivity::class.java).setup().get()
        val phone = "13700000003"
        activity.findViewById<EditText>(R.id.et_phone_login_phone).setText(phone)
        // The code is requested from the server, and the code_sent toast marks its answer.
        activity.findViewById<android.view.View>(R.id.btn_phone_login_send).performClick()
        waitFor { toast() == app.getString(R.string.code_sent) }

        // Reads the code the stub server generated for this number.
        activity.findViewById<EditText>(R.id.et_phone_login_code).setText(stubServer.smsCode(phone))
        activity.findViewById<android.view.View>(R.id.btn_phone_login_submit).performClick()
        waitFor { activity.isFinishing }
        assertEquals(AppMainActivity::class.java.name, nextScreen(activity))
        assertEquals(phone, CoreData.INSTANCE.userInfo.phone)
        assertTrue(DataManager.INSTANCE.getFromSP("token").isNotEmpty())
    }

    @Test
    fun codeLoginRefusesEmptyPhoneAndWrongCode() {
        val activity = Robolectric.buildActivity(PhoneLoginActivity::class.java).setup().get()
        // An empty phone is refused at once, before any request, so no wait is needed.
        activity.findViewById<android.view.View>(R.id.btn_phone_login_send).performClick()
        assertEquals(app.getString(R.string.phone_empty), toast())

        activity.findViewById<EditText>(R.id.et_phone_login_phone).setText("13700000004")
        // A wrong code gives the asserted error and keeps the user on this screen with nothing
        // started.
        activity.findViewById<EditText>(R.id.et_phone_login_code).setText("000000")
        activity.findViewById<android.view.View>(R.id.btn_phone_login_submit).performClick()
        waitFor { toast() == "验证码错误" }
        assertFalse(activity.isFinishing)
        assertNull(nextScreen(activity))
    }

    @Test
    fun logoutFromPage() {
        signIn()
        val activity = launchMain()
        // The login-page handler clears the saved token to "" and opens the one-tap screen.
        callBridge(activity, "bridgeToLoginPage", "{}")
        assertEquals("", DataManager.INSTANCE.getFromSP("token"))
        assertEquals(FastLoginActivity::class.java.name, nextScreen(activity))
    }

    @Test
    fun failedUserInfoShowsError() {
        launchMain()
        // Signed out, the main screen's user-info request ends in the asserted toast.
        waitFor { toast() == "请先登录" }

        val server = System.getProperty("bird.server")
        System.setProperty("bird.server", "http://127.0.0.1:9/")
        try {
            launchMain()
            waitFor { toast() == app.getString(R.string.error_network) }
        } finally {
            System.setProperty("bird.server", server)
        }
    }
}
