/*
 * Robolectric tests of the update check. Each test sets the stub server's latest version, force
 * flag or APK bytes, then signs in and launches the main screen. It then checks the UpdateDialog,
 * the download and the install intent that follow. resetVersion restores version 1.0.0 and
 * unforced updates after each test, so one test's settings do not carry into the next. Tests that
 * expect no new dialog sleep and drain the main looper before counting dialogs.
 */
package com.pelvelin.bird

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.pelvelin.bird.widget.UpdateDialog
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.StubServer
import java.io.File
import java.net.ServerSocket

class VersionTest : AppTest() {

    @After
    fun resetVersion() {
        stubServer.latestVersion = "1.0.0"
        stubServer.forceUpdate = false
    }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        stubServer.latestVersion = "1.0.1"
        // Makes the served APK all 7s, so the byte checks below cannot pass on a file of zeros.
        stubServer.apk.fill(7)
        signIn()
        val activity = launchMain()
        waitFor { ShadowDialog.getLatestDialog() is UpdateDialog }
        val dialog = ShadowDialog.getLatestDialog() as UpdateDialog
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tv_update_dialog_cancel).visibility)

        dialog.findViewById<View>(R.id.tv_update_dialog_sure).performClick()
        var install: Intent? = null
        // nextStartedActivity takes the intent off Robolectric's queue, so the intent that ends
        // the wait is kept here.
        waitFor { install = shadowOf(activity).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("com.pelvelin.bird.provider", install!!.data!!.authority)
        assertArrayEquals(stubServer.apk, File(Config.APK_PATH).readBytes())
        // Reading back through the content uri checks that the provider serves the same downloaded
        // file.
        assertArrayEquals(stubServer.apk, app.contentResolver.openInputStream(install!!.data!!)!!.readBytes())
        waitFor { dialog.findViewById<TextView>(R.id.tv_update_dialog_content).text ==
                app.getString(R.string.version_download_now, 100) }

        // A second user-info result must not stack a second UpdateDialog on the first.
        activity.onGetUserInfoSuccess()
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is UpdateDialog })
    }

    @Test
    fun forcedUpdateCannotBeCancelled() {
        // The leading v still counts as a newer version, since the dialog is awaited.
        stubServer.latestVersion = "v1.1.0"
        stubServer.forceUpdate = true
        signIn()
        launchMain()
        waitFor { ShadowDialog.getLatestDialog() is UpdateDialog }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_update_dialog_cancel).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun versionsAreComparedPartByPartWithTheInstalledOne() {
        signIn()
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // 1.1 is offered over 1.0.0 because its second part is higher. 0.9.10 loses to 1.0.0 at
        // the first part, and 1.1.0 loses to 1.2.0 at the second.
        for ((latest, current, offered) in listOf(
                Triple("1.1", "1.0.0", true),
                Triple("0.9.10", "1.0.0", false),
                Triple("1.1.0", "1.2.0", false))) {
            stubServer.latestVersion = latest
            installed.versionName = current
            // Counting before each launch checks only the dialog that this round adds.
            val shown = ShadowDialog.getShownDialogs().count { it is UpdateDialog }
            launchMain()
            Thread.sleep(300)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals(latest, if (offered) shown + 1 else shown, ShadowDialog.getShownDialogs().count { it is UpdateDialog })
        }
    }

    @Test
    fun failedDownloadCanBeRetried() {
        // Port 0 gives a free port, which is closed at once, so the first download finds nothing
        // listening and fails.
        val port = ServerSocket(0).use { it.localPort }
        signIn()
        val activity = launchMain()
        activity.versionUpdate("http://127.0.0.1:$port/apk/latest", false)
        val sure = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_update_dialog_sure)
        sure.performClick()
        waitFor { toast() == app.getString(R.string.error_network) }

        // A server on that port now serves apk/latest, so clicking the same button again downloads
        // and starts the install.
        StubServer(port) // the network is back
        sure.performClick()
        waitFor { shadowOf(activity).nextStartedActivity != null }
    }

    @Test
    fun sameVersionShowsNothing() {
        signIn()
        launchMain()
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
