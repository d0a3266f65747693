/*
 * One click handler serves both buttons: send asks the presenter for a code, and submit shows a
 * loading dialog and logs in with the phone and the code.
 */
package com.pelvelin.bird.feature.login

import android.view.View
import android.widget.EditText
import com.pelvelin.bird.R
import com.pelvelin.bird.Skip
import com.pelvelin.bird.base.BaseActivity
import com.pelvelin.bird.utils.SingleToast
import com.pelvelin.bird.widget.LoadingDialog

/**
 * Code login: a code is sent to the phone, and the phone with that code logs in.
 */
class PhoneLoginActivity : BaseActivity(), FastLoginContract.View, View.OnClickListener {

    private val mFastLoginPresenter: FastLoginContract.Presenter by lazy { FastLoginPresenter(this) }

    private lateinit var etPhone: EditText

    private lateinit var etCode: EditText

    override fun getLayoutId() = R.layout.activity_phone_login

    override fun initView() {
        etPhone = findViewById(R.id.et_phone_login_phone)
        etCode = findViewById(R.id.et_phone_login_code)
        findViewById<View>(R.id.btn_phone_login_send).setOnClickListener(this)
        findViewById<View>(R.id.btn_phone_login_submit).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val phone = etPhone.text.toString().trim()
        // The phone check runs before the buttons are told apart, so neither button acts on an
        // empty phone; the code itself is not checked here.
        if (phone.isEmpty()) {
            SingleToast.showToast(R.string.phone_empty)
            return
        }
        when (v.id) {
            R.id.btn_phone_login_send -> mFastLoginPresenter.sendCode(phone)
            R.id.btn_phone_login_submit -> {
                LoadingDialog.show(this)
                mFastLoginPresenter.codeLogin(phone, etCode.text.toString().trim())
            }
        }
    }

    override fun loginSuccess() {
        // Both results hide the dialog opened on submit, so a failed login leaves the screen
        // usable.
        LoadingDialog.hideLoadingDialog()
        finish()
        // finish only schedules the close, so Skip can still start the main screen from this
        // activity, which is App's last resumed one.
        Skip.toAppMain()
    }

    override fun loginFailed() {
        LoadingDialog.hideLoadingDialog()
    }
}
