/*
 * Runs the one-tap phone login screen. initView builds and styles the auth helper, and the next
 * button asks it for a token. The token listener passes a token to the presenter or, on failure,
 * sends the user to phone input. The presenter replies through loginSuccess or loginFailed, which
 * close the loading dialog, open the next screen and finish this one. A permission request also
 * starts in initView, and the helper and that subscription are released in onDestroy.
 */
package com.pelvelin.bird.feature.login

import android.Manifest
import android.view.View
import android.support.v4.content.ContextCompat
import com.pelvelin.bird.R
import com.pelvelin.bird.Skip
import com.pelvelin.bird.base.BaseActivity
import com.pelvelin.bird.utils.LocationUtils
import com.pelvelin.bird.widget.LoadingDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.CompositeDisposable
import com.pelvelin.bird.utils.SingleToast

class FastLoginActivity : BaseActivity(), FastLoginContract.View, View.OnClickListener {

    /**
     * Assigned only in initView, so onDestroy, onClick and the token callbacks rely on initView
     * having run first.
     */
    private lateinit var mPhoneNumberAuthHelper: PhoneNumberAuthHelper

    val mFastLoginPresenter: FastLoginContract.Presenter by lazy { FastLoginPresenter(this) }

    private val mRxPermissions: RxPermissions by lazy { RxPermissions(this) }
    /**
     * Holds the permission subscription so onDestroy can dispose it with the screen.
     */
    private val mDisposables: CompositeDisposable by lazy { CompositeDisposable() }

    override fun getLayoutId(): Int {
        return R.layout.activity_fast_login
    }

    override fun onDestroy() {
        super.onDestroy()
        mPhoneNumberAuthHelper.onDestroy()
        mDisposables.dispose()
    }

    override fun initView() {
        val tokenListener = object : TokenResultListener {
            override fun onTokenSuccess(ret: String) {
                // A result beginning with '{' is dropped with no further action; any other string
                // is treated as the login token.
                if (ret.startsWith("{")) {
                    return
                }
                // The auth page is closed on the UI thread, while fastLogin is called straight
                // from this callback.
                runOnUiThread { mPhoneNumberAuthHelper.quitAuthActivity() }
                mFastLoginPresenter.fastLogin(ret)
            }

            override fun onTokenFailed(ret: String) {
                runOnUiThread {
                    mPhoneNumberAuthHelper.quitAuthActivity()
                    LoadingDialog.hideLoadingDialog()
                    // The failure text is parsed for its code, and some codes suppress the toast.
                    if (shouldShowFailedToast(ret)) {
                        SingleToast.showToast("一键登录失败，请使用验证码登录")
                    }
                    // Every failure leads to the code login flow and closes this screen, whether
                    // or not a toast was shown.
                    Skip.toPhoneInput()
                    finish()
                }
            }
        }

        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(this, tokenListener)
        mPhoneNumberAuthHelper.setAuthUIConfig(
                AuthUIConfig.Builder()
                        .setNavColor(ContextCompat.getColor(this, R.color.white))
                        .setNavText(getString(R.string.fast_login_next))
                        .setNavReturnImgPath("ic_back")
                        .setLogBtnBackgroundPath("bg_btn_common")
                        .setNavTextColor(ContextCompat.getColor(this, R.color.black33))
                        .create()
        )

        findViewById<View>(R.id.iv_fast_login_back).setOnClickListener(this)
        findViewById<View>(R.id.btn_fast_login_next).setOnClickListener(this)

        //申请权限
        requireApplicationPermission()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_fast_login_back -> onBackPressed()
            R.id.btn_fast_login_next -> {
                LoadingDialog.show(this, "一键登录中")
                // No token is returned here; the result arrives later through tokenListener, which
                // also hides the loading dialog on failure.
                mPhoneNumberAuthHelper.getLoginToken(5_000)
            }
        }
    }

    override fun loginSuccess() {
        LoadingDialog.hideLoadingDialog()
        finish()
        Skip.toAppMain()
    }

    override fun loginFailed() {
        LoadingDialog.hideLoadingDialog()
        Skip.toPhoneInput()
        finish()
    }

    /**
     * 返回码为 200020 或 -72932 时无需提示，解析失败时提示
     */
    fun shouldShowFailedToast(result: String?): Boolean {
        // Example: a code of 200020 gives false and a code of 1 gives true. Null, non-JSON text or
        // a missing code field throws and lands in the catch, which gives true.
        return try {
            Gson().fromJson<JsonObject>(
                    result,
                    object : TypeToken<JsonObject>() {}.type
            ).get("code").asInt !in listOf(200020, -72932)
        } catch (e: Exception) {
            true
        }
    }

    private fun requireApplicationPermission() {
        mRxPermissions.request(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ).subscribe {
            // RxPermissions emits one value, true only when all three permissions are granted, so
            // a partial grant leaves location listening off.
            if (it) LocationUtils.INSTANCE.addLocationListener()
        }.let { mDisposables.add(it) }
    }
}
