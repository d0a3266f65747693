/*
 * Bank card step: the name and ID card arrive as intent extras from Skip.toBankCardAuth, and a
 * click checks the input and hands the fields to the presenter. The server's verdict either
 * finishes the screen with RESULT_OK or keeps it open for another try.
 */
package com.pelvelin.bird.feature.auth

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.pelvelin.bird.R
import com.pelvelin.bird.base.BaseActivity
import com.pelvelin.bird.data.entity.BankCardAuthResult
import com.pelvelin.bird.utils.SingleToast

/**
 * Shows the user's name and id card, and sends them with the card number and phone for the bank card check.
 */
class BankCardAuthActivity : BaseActivity(), AuthContract.BankCardAuthView, View.OnClickListener {

    /**
     * Created on the first click, not when the screen opens.
     */
    private val mBankCardAuthPresenter: AuthContract.BankCardAuthPresenter by lazy { BankCardAuthPresenter(this) }

    private lateinit var etCardNo: EditText

    private lateinit var etPhone: EditText

    override fun getLayoutId() = R.layout.activity_bank_card_auth

    override fun initView() {
        findViewById<TextView>(R.id.tv_bank_card_auth_name).text = intent.getStringExtra("name")
        findViewById<TextView>(R.id.tv_bank_card_auth_id_card).text = intent.getStringExtra("idCard")
        etCardNo = findViewById(R.id.et_bank_card_auth_card_no)
        etPhone = findViewById(R.id.et_bank_card_auth_phone)
        findViewById<View>(R.id.btn_bank_card_auth_submit).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val cardNo = etCardNo.text.toString().trim()
        // Only the card number is required here; an entry of only spaces counts as empty after
        // trim.
        if (cardNo.isEmpty()) {
            SingleToast.showToast(R.string.bank_card_empty)
            return
        }
        // The extras are read again rather than taken from the text views, and an absent extra
        // becomes an empty string.
        mBankCardAuthPresenter.bankCardAuth(intent.getStringExtra("name") ?: "", intent.getStringExtra("idCard") ?: "",
                cardNo, etPhone.text.toString().trim())
    }

    override fun onBankCardAuthResult(result: BankCardAuthResult) {
        if (result.isSuccess) {
            SingleToast.showToast(R.string.auth_success)
            // RESULT_OK tells the activity that started this one for a result that the check
            // passed.
            setResult(RESULT_OK)
            finish()
        } else {
            SingleToast.showToast(R.string.auth_failed)
        }
    }
}
