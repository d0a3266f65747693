package com.pelvelin.bird

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.alibaba.security.rp.RPSDK
import com.moxie.client.manager.MoxieSDK
import com.pelvelin.bird.feature.auth.BankCardAuthActivity
import com.pelvelin.bird.feature.auth.OperatorAuthActivity
import com.pelvelin.bird.feature.webview.WebViewActivity
import com.pelvelin.bridgewebview.BridgeWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.URL

/**
 * Exercises the certification pages opened by bridgeToCertificationPage. Each msg value is sent
 * through the bridge and the permission-refusal toast is checked. The started page is then driven
 * to its end, and either the main screen's reload or the finished page's result and toast is
 * checked. The Contacts provider and the stub server supply the data the pages read and record
 * what they submit.
 */
class CertificationTest : AppTest() {

    /**
     * Answers every query with one row of display name and number; once registered under the
     * contacts authority, it is what the operator page lists.
     */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?,
                           sortOrder: String?) = MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER))
                .apply { addRow(arrayOf("李四", "13600000005")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * msg goes into the JSON unescaped. Returns the intent of the next activity started for a
     * result, or null when none was.
     */
    private fun certify(activity: Activity, msg: String): Intent? {
        callBridge(activity, "bridgeToCertificationPage", "{\"msg\":\"$msg\"}")
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    @Test
    fun realName() {
        signIn()
        val denied = launchMain()
        // Camera and storage are not granted yet, so only the refusal toast follows.
        certify(denied, "name")
        assertEquals(app.getString(R.string.permission_camera_storage_denied), toast())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = launchMain()
        // With a passing verdict the face check ends and the main page reloads once.
        RPSDK.setVerdict(RPSDK.AUDIT.AUDIT_PASS)
        certify(activity, "name")
        waitFor { webView(activity).reloadInvocations == 1 }
        // The auth library's APP_KEY must match the app name the stub server uses.
        assertEquals(stubServer.appName, com.evnerel.auth.base.Config.APP_KEY)
    }

    @Test
    fun alipayPageEndsOnBirdUrl() {
        signIn()
        val activity = launchMain()
        callBridge(activity, "bridgeToCertificationPage", "{\"msg\":\"alipay\"}")
        var started: Intent? = null
        // Polls the looper until a page has been started for a result.
        waitFor { started = shadowOf(activity).nextStartedActivityForResult?.intent; started != null }
        val url = started!!.getStringExtra("url")!!
        // The page address is built on Config.BASE_URL and carries a token query.
        assertTrue(url.startsWith(Config.BASE_URL + "auth/ecommerce?token="))

        // Fetches the page and takes the target of its first href as the link the page ends on.
        val done = URL(url).readText().substringAfter("href=\"").substringBefore("\"")
        val page = Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()
        val view = page.findViewById<FrameLayout>(R.id.fl_webview_container).getChildAt(0) as BridgeWebView
        // Following that link finishes WebViewActivity, and its result code is passed back to the
        // main screen, which reloads once.
        view.webViewClient.shouldOverrideUrlLoading(view, done)
        assertTrue(page.isFinishing)
        shadowOf(activity).receiveResult(started, shadowOf(page).resultCode, null)
        assertEquals(1, webView(activity).reloadInvocations)
    }

    @Test
    fun operator() {
        val user = signIn()
        val main = launchMain()
        certify(main, "operator")
        assertEquals(app.getString(R.string.permission_read_contacts_denied), toast())

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Once contacts may be read, the operator page is started for a result.
        val started = certify(main, "operator")!!
        assertEquals(OperatorAuthActivity::class.java.name, started.component!!.className)
        // Registered before the page is built, because the list is checked right after setup.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val activity = Robolectric.buildActivity(OperatorAuthActivity::class.java, started).setup().get()
        val contacts = activity.findViewById<ListView>(R.id.lv_operator_auth_contacts)
        assertEquals("李四", contacts.adapter.getItem(0).toString())

        // Submitting with no contact checked is refused with contact_empty.
        activity.findViewById<View>(R.id.btn_operator_auth_submit).performClick()
        assertEquals(app.getString(R.string.contact_empty), toast())
        contacts.setItemChecked(0, true)
        MoxieSDK.setResultCode(1)
        activity.findViewById<View>(R.id.btn_operator_auth_submit).performClick()
        waitFor { activity.isFinishing }
        assertEquals(app.getString(R.string.auth_success), toast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The stub server recorded the checked contact for this user, with the relation string
        // asserted below.
        val contact = stubServer.emergencyContacts[user.get("id").asInt]!!
        assertEquals("13600000005", contact.get("mobile").asString)
        assertEquals("父母", contact.get("relation").asString)
    }

    @Test
    fun bankCard() {
        val user = signIn()
        val started = certify(launchMain(), "bank")!!
        val activity = Robolectric.buildActivity(BankCardAuthActivity::class.java, started).setup().get()
        // The page shows the name and id card of the signed-in account.
        assertEquals(user.get("user_name").asString, activity.findViewById<TextView>(R.id.tv_bank_card_auth_name).text)
        assertEquals(user.get("user_id_card").asString,
                activity.findViewById<TextView>(R.id.tv_bank_card_auth_id_card).text)
        val submit = activity.findViewById<View>(R.id.btn_bank_card_auth_submit)
        // Submitting with empty fields is refused with bank_card_empty.
        submit.performClick()
        assertEquals(app.getString(R.string.bank_card_empty), toast())

        activity.findViewById<EditText>(R.id.et_bank_card_auth_phone).setText("13800000001")
        // This card number ends in auth_failed and the page stays open; the next number is
        // accepted and finishes the page with RESULT_OK.
        activity.findViewById<EditText>(R.id.et_bank_card_auth_card_no).setText("4111111111111112")
        submit.performClick()
        waitFor { toast() == app.getString(R.string.auth_failed) }
        assertFalse(activity.isFinishing)

        activity.findViewById<EditText>(R.id.et_bank_card_auth_card_no).setText("4111111111111111")
        submit.performClick()
        waitFor { activity.isFinishing }
        assertEquals(app.getString(R.string.auth_success), toast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
